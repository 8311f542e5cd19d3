/*
 * Derives display text and gating decisions for a view model from probe results, hook diagnosis
 * and policy-draft state held in UiState. A channel preference picks a probe scope, and that scope
 * picks the label shown for the probe result. writeBlockReason checks the write conditions in a
 * fixed order and returns the first blocker it finds. The fingerprint and binding checks decide
 * whether an earlier warning or consent still matches the live candidate set and the current
 * counters.
 */
package com.galmelio.plus

import com.galmelio.core.Privilege
import com.galmelio.core.routePrivilegeFromProbes
import com.galmelio.hook.HookMarker
import java.util.concurrent.atomic.AtomicLong

/**
 * Sentinel id used by both "none" selection targets; each pairs it with a null serial.
 */
private const val SELECTION_RESTORE_ID_NONE = -2
internal val removeGeneration = AtomicLong()
internal val policyWriteGeneration = AtomicLong()
internal val policyDraftVersion = AtomicLong()
internal val policyFreshnessGen = AtomicLong()

internal val policyOwnershipGen = AtomicLong()

fun ChannelPreference.probeScope(): ProbeScope = when (this) {
    ChannelPreference.AUTO -> ProbeScope.FULL
    ChannelPreference.ROOT -> ProbeScope.ROOT_ONLY
    ChannelPreference.SHIZUKU -> ProbeScope.SHIZUKU_ONLY
    ChannelPreference.LSPOSED -> ProbeScope.NONE
}

fun ProbeScope.displayLabel(): String = when (this) {
    ProbeScope.FULL -> "全部通道"
    ProbeScope.ROOT_ONLY -> "僅ROOT"
    ProbeScope.SHIZUKU_ONLY -> "僅Shizuku"
    ProbeScope.NONE -> "未探測"
}

fun hookNeutralRoute(hasRoot: Boolean, hasShizuku: Boolean): Privilege =
    routePrivilegeFromProbes(hasShizuku, hasRoot)
private val SELECTION_RESTORE_NONE = SelectionTarget(SELECTION_RESTORE_ID_NONE, null)

private val SELECTION_BOUND_NONE = SelectionTarget(SELECTION_RESTORE_ID_NONE, null)

/**
 * A serial is appended only when present, so id 5 with serial "ab" shows "5#ab" and id 5 without
 * one shows "5".
 */
private fun SelectionTarget.display(): String =
    if (serial != null) "$id#$serial" else "$id"

/**
 * A marker time that is missing, unparsable or not positive is stored as null. Clearing
 * hookQuerying means any applied diagnosis ends the in-progress state.
 */
fun UiState.withHookDiagnosis(diagnosis: HookDiagnosis, queriedAtMs: Long = 0L): UiState =
    copy(hookActive = diagnosis.active, hookScopes = diagnosis.scopes, hookStatus = diagnosis.status, hookQueriedAtMs = queriedAtMs, hookMarkerTimeMs = HookMarker.parseTimeMs(diagnosis.raw)?.takeIf { it > 0L }, hookViaGateway = diagnosis.viaGateway, hookQuerying = false)

/**
 * Scope NONE reports "not probed" whatever anyProbePassed holds, so a skipped probe never reads as
 * a failed one.
 */
fun UiState.probeResultMark(): String =
    if (probeScope == ProbeScope.NONE) "未探測"
    else if (anyProbePassed) "探測通過" else "探測未通過"

fun UiState.probeStatusText(): String =
    "本次探測[${probeScope.displayLabel()}]${probeResultMark()}"

fun UiState.pmReadableText(): String =
    when (pmReadable) {
        true -> "PM可讀"
        false -> "PM不可讀"
        null -> "PM未知"
    }

/**
 * writeReady false wins over everything; only after it passes does the three-state pmReadable pick
 * between ready, unreadable and unconfirmed.
 */
fun UiState.readyMark(): String =
    if (!writeReady) "未就緒（唯讀）"
    else if (pmReadable == true) "已就緒"
    else if (pmReadable == false) "探測通過，PM不可讀"
    else "探測通過，PM未確認"

fun PolicyText.defaultText(): String =
    when (kind) {
        PolicyTextKind.BUSY -> "政策寫入進行中，請稍候"
        PolicyTextKind.OWNER_WRITE -> "政策草稿必須由主用戶（owner user）寫入，否則 hook 讀不到"
        PolicyTextKind.OWNER_OPERATE -> "政策草稿必須由主用戶（owner user）操作，否則 hook 讀不到"
        PolicyTextKind.UNKNOWN_REFRESH -> "遠端政策未知，請先重新整理後再寫入"
        PolicyTextKind.EMPTY_SELECTION -> "未勾選任何應用"
        PolicyTextKind.CATALOG_LOADING -> "來源清單尚未載入，請稍候再試"
        PolicyTextKind.CATALOG_MISSING -> "勾選的應用已不在來源清單，請重選"
        PolicyTextKind.DROPPED -> "已捨去 ${count} 項不符合寫入條件的項目（不在來源清單或格式無效）"
        PolicyTextKind.CANCELLED -> "已取消寫入政策（未寫入任何草稿）"
        PolicyTextKind.NO_PENDING -> "沒有待確認的政策寫入"
        PolicyTextKind.IN_PROGRESS -> "政策寫入已在進行中，請稍候"
        PolicyTextKind.TTL_EXPIRED -> "確認已逾時，請重新確認後再寫入"
        PolicyTextKind.NO_STORE_WRITE -> "無政策 store，無法寫入政策"
        PolicyTextKind.NO_STORE_CLEAR -> "無政策 store，無法清除草稿"
        PolicyTextKind.NO_STORE_READ -> "無政策 store，無法讀取草稿"
        PolicyTextKind.WRITE_SUCCESS -> "已寫入政策草稿 ${count} 項（勾選≠安裝，可隨時清除）"
        PolicyTextKind.WRITE_FAILED -> "寫入政策失敗"
        PolicyTextKind.CLEAR_SUCCESS -> "已清除政策草稿（注意：清除／空政策曾於 11-18 伴隨 Samsung 自動刪除分身及其資料，觸發機制未證實；11-20/11-21 於非空政策下亦發生冷啟動刪除，非空不保證安全；刪除後資料無法復原）"
        PolicyTextKind.CLEAR_FAILED -> "清除草稿失敗"
        PolicyTextKind.REFRESHED -> "已重新整理政策草稿"
        PolicyTextKind.REFRESH_FAILED -> "重新整理政策草稿失敗：遠端內容未知"
        PolicyTextKind.BLIND_CLEAR_FIRST -> "遠端內容未知，清除將刪除未見內容（具破壞性且無法復原），請於5分鐘內再次清除以確認；若可連線建議先重新整理"
        PolicyTextKind.BLIND_CLEAR_EXPIRED -> "清除確認已逾時（超過5分鐘），請重新清除以確認；建議先重新整理"
        PolicyTextKind.CORRUPT_DETECTED -> "遠端政策已損壞（類型錯亂），已保留舊快照；清除需經修復確認，盲清已拒絕；若可連線建議先重新整理"
        PolicyTextKind.CORRUPT_REPAIR_FIRST -> "檢測到損壞的政策條目，修復將嘗試備份後清除損壞內容（備份僅 best-effort、可能失敗、無法保證可恢復；具破壞性且無法復原），請於5分鐘內再次確認修復；若可連線建議先重新整理"
        PolicyTextKind.CORRUPT_REPAIRED -> "已修復損壞的政策草稿（已嘗試備份並清除，現為空；備份不保證成功）"
        PolicyTextKind.CORRUPT_REPAIR_FAILED -> "修復損壞的政策草稿失敗，仍為損壞狀態；建議重試或檢查服務連線"
        PolicyTextKind.CORRUPT_REPAIR_TIMEOUT -> "修復損壞政策逾時，結果未知，正在核對，請勿重試"
        PolicyTextKind.WRITE_TIMEOUT -> "寫入政策逾時，結果未知，正在核對，請勿重試"
        PolicyTextKind.CLEAR_TIMEOUT -> "清除草稿逾時，結果未知，正在核對，請勿重試"
        PolicyTextKind.UNRESOLVED_REFRESH -> "結果仍未知，請點「重新整理草稿」確認結果"
        PolicyTextKind.POLICY_NOT_ACKNOWLEDGED -> "尚未勾選確認框，未寫入任何內容"
        PolicyTextKind.BLIND_CLEAR_REFRESH_FIRST -> "先前曾確認草稿內容，但遠端目前未知；已先觸發重新整理。請檢查 Hook 連線或重新啟動 App 後再清除"
        PolicyTextKind.REPAIRED_NO_BACKUP -> "已清除損壞的政策草稿，但備份失敗：舊的損壞內容未被保留"
    }

/**
 * Returns null only when nothing blocks a write; the checks run in order and the first match wins,
 * so a placeholder gateway hides every later reason.
 */
fun writeBlockReason(s: UiState): BlockReason? {
    if (s.resolvedGateway == ResolvedChannel.LSPOSED_PLACEHOLDER) {
        return BlockReason.Keyed(WriteBlock(WriteBlockKind.LSPOSED_PLACEHOLDER, listOf(s.hookEvidence().displayText())))
    }
    if (!s.writeReady) {
        // In AUTO mode a recorded degrade reason is shown as is; otherwise a NONE exec identity
        // means a no-op fallback, and any other identity is reported as an explicit failure naming
        // the channel and identity.
        return if (s.channel == ChannelPreference.AUTO && s.degrade != null) BlockReason.Keyed(s.degrade) else if (s.execIdentity == Privilege.NONE) BlockReason.Keyed(WriteBlock(WriteBlockKind.NOOP_FALLBACK)) else BlockReason.Keyed(WriteBlock(WriteBlockKind.EXPLICIT_FAILURE, listOf(s.channel.name, s.execIdentity.name)))
    }
    // Only a definite false blocks here; an unknown (null) PM state still falls through to the
    // privilege check.
    if (s.pmReadable == false) return BlockReason.Keyed(WriteBlock(WriteBlockKind.PM_UNREADABLE))
    // Blocks when either the routed privilege or the exec identity is NONE.
    return if (s.privilege == Privilege.NONE || s.execIdentity == Privilege.NONE) BlockReason.Keyed(WriteBlock(WriteBlockKind.NO_PRIVILEGE)) else null
}

fun UiState.hookEvidence(): HookEvidence = HookEvidence(hookStatus, hookScopes, hookQueriedAtMs, hookMarkerTimeMs, hookViaGateway)

/**
 * Repair is offered only when the remote state is unknown and corrupt; an armed repair goes to
 * confirm, an unarmed one to request.
 */
fun clearPolicyButtonRoute(known: Boolean, corrupt: Boolean, repairArmed: Boolean): ClearPolicyButtonRoute {
    if (known) return ClearPolicyButtonRoute.CLEAR
    if (!corrupt) return ClearPolicyButtonRoute.CLEAR
    return if (repairArmed) ClearPolicyButtonRoute.REPAIR_CONFIRM else ClearPolicyButtonRoute.REPAIR_REQUEST
}

/**
 * Entries the write would drop: old {a,b} and candidate {b,c} give {a}.
 */
fun policyRemovalDelta(old: Set<String>, candidate: Set<String>): Set<String> = old - candidate

fun consentDeltaMatchesAuthoritative(
    consent: PolicyWriteConsent,
    knownOld: Set<String>?,
    realCandidate: Set<String>,
): Boolean {
    // With no known remote set there is nothing to compare the consent delta against, so consent
    // never matches.
    if (knownOld == null) return false
    return consent.delta == policyRemovalDelta(knownOld, realCandidate)
}

// Size plus length-prefixed sorted entries, so distinct sets never join to the same string.
fun candidateFingerprintFor(candidate: Set<String>): String =
    candidate.size.toString() + "|" + candidate.sorted().joinToString("") {
        // For example, {"b","ab"} sorts to ab, b and yields "2|2:ab1:b".
        it.length.toString() + ":" + it
    }

/**
 * A binding with no fingerprint was not tied to a candidate set, so it counts as fresh for any
 * live set.
 */
fun isWarningCandidateFresh(binding: PolicyWarningBinding, liveCandidate: Set<String>): Boolean =
    binding.candidateFingerprint == null ||
        candidateFingerprintFor(liveCandidate) == binding.candidateFingerprint

/**
 * All three counters must match exactly; a change to the revision, draft version or freshness
 * generation makes the binding stale.
 */
fun isWarningBindingFreshPure(currentRev: Long, currentVersion: Long, currentFreshGen: Long, binding: PolicyWarningBinding): Boolean =
    currentRev == binding.rev && currentVersion == binding.draftVersion && currentFreshGen == binding.freshGen

/**
 * A warning is raised whenever at least one installed entry would be removed.
 */
fun shouldWarnForDelta(deltaInstalled: List<String>): Boolean =
    deltaInstalled.isNotEmpty()

fun editorEmptyShouldGuide(ticksEmpty: Boolean): Boolean = ticksEmpty
