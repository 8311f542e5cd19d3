/*
 * Derives display text and gating decisions for a view model from probe results, hook diagnosis
 * and policy-draft state held in UiState. A channel preference picks a probe scope, and that scope
 * picks the label shown for the probe result. writeBlockReason checks the write conditions in a
 * fixed order and returns the first blocker it finds. The fingerprint and binding checks decide
 * whether an earlier warning or consent still matches the live candidate set and the current
 * counters.
 */
package com.galmelio.plus

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galmelio.core.CloneOutcome
import com.galmelio.core.CmdGateway
import com.galmelio.core.DualIdResolution
import com.galmelio.core.DualRepository
import com.galmelio.core.DualTargetResult
import com.galmelio.core.Elevator
import com.galmelio.core.ListClonedResult
import com.galmelio.core.PmOutputParser
import com.galmelio.core.Privilege
import com.galmelio.core.ProfilesSnapshot
import com.galmelio.core.RemoveOutcome
import com.galmelio.core.VerifiedTarget
import com.galmelio.core.channelReadyFor
import com.galmelio.core.routePrivilegeFromProbes
import com.galmelio.hook.HookMarker
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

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

/**
 * The app's one view model: it holds the screen state and runs every job through the repository,
 * the two privilege channels and the remote policy store.
 */
class DualViewModel(
    repo: DualRepository,
    elevator: Privilege,
    private val elevators: List<Elevator>,
    channelPreference: ChannelPreference,
    private val appPackageName: String,
    private val onChannelPreferenceChanged: (ChannelPreference) -> Unit,
    private val detectSuPresent: () -> Boolean,
    private val detectShizukuAuthorized: () -> Boolean,
    val suGateway: CmdGateway,
    val shizukuGateway: CmdGateway,
    initialGateway: CmdGateway,
    initialResolved: ResolvedChannel,
    private val nowMillis: () -> Long,
    private val elapsedRealtime: () -> Long,
    private val selectionStore: SelectionStore,
    private val policyStore: HookPolicyStore?,
    private val userIdOf: () -> Int,
    private val stringOf: (WriteBlock) -> String,
    txCoordinator: PolicyTxCoordinator?,
    val policyText: (PolicyText) -> String = { it.defaultText() },
) : ViewModel() {

    /** One policy write, clear or repair; the coordinator holds it while it is active. */
    class PolicyTx(
        val txId: Long,
        val key: String,
        val isRepair: Boolean = false,
        val isClear: Boolean = false,
        val pending: PendingPolicyWrite? = null,
        val sanitized: Set<String>? = null,
    ) {
        val deferred = CompletableDeferred<Boolean>()
        val adoptionEpoch = AtomicLong()
        val ownerAlive = AtomicBoolean(true)
    }

    /** How a read-back of the store settles a transaction. */
    sealed interface PolicyTxSettle {
        data class Success(val packages: Set<String>) : PolicyTxSettle
        data object Mismatch : PolicyTxSettle
        data object Unresolved : PolicyTxSettle
        data object Failed : PolicyTxSettle
    }

    /** The coordinator revision this model last applied, with the orphan-drop generation seen then. */
    data class ObservedRevision(val rev: Long = -1L, val dropGen: Long = 0L)

    val _state = MutableStateFlow(
        UiState(channel = channelPreference, resolvedGateway = initialResolved, execIdentity = elevator),
    )
    val state: StateFlow<UiState> = _state.asStateFlow()
    var repo: DualRepository = repo
        private set

    /** The gateway the repository runs on, for the commands that go around it. */
    private var activeGateway: CmdGateway = initialGateway
    val policyTxCoordinator: PolicyTxCoordinator? = txCoordinator
    val policyPhaseEpoch = AtomicLong()
    val observedSnapshot = AtomicReference(ObservedRevision())
    val policyRevisionStale = AtomicBoolean(false)
    val activePolicyTx = AtomicReference<PolicyTx?>(null)
    val policySettleLock = Any()
    internal var policyIoTimeoutMs = 10_000L
    internal var revisionSamplerForTests: (() -> Long?)? = null
    val repairHintFromApp: StateFlow<Boolean> = txCoordinator?.repairHint ?: MutableStateFlow(false)
    internal val inFlightWrites: MutableSet<String> = ConcurrentHashMap.newKeySet()
    internal val opMutex = Mutex()
    private var blindClearArmedAt: Long? = null
    private var corruptRepairArmedAt: Long? = null
    private var lastRepairResult: RepairResult? = null

    internal fun opKey(op: String, pkg: String): String = "$op:$pkg"
    internal fun nowWallMs(): Long = nowMillis()
    internal suspend fun <T> onIo(block: suspend () -> T): T = withContext(Dispatchers.IO) { block() }
    internal fun isWritable(): Boolean = writeBlockReason(_state.value) == null
    internal suspend fun cloneResult(pkg: String): CloneOutcome = CloneVerifiedCall(this, pkg)()
    internal suspend fun profilesSnapshot(): ProfilesSnapshot = CloneProfilesSnapshotCall(this)()
    internal suspend fun resolveDualId(existing: Set<Int>?): DualIdResolution =
        if (existing == null) DualIdResolution.Unknown("profiles unavailable") else resolveIds(existing)

    /** Records one finished operation; the install diagnosis wins over a plain success event. */
    internal fun recordOp(
        key: String,
        pkg: String,
        dualId: Int,
        phase: OpPhase,
        contextSuffix: String,
        installDiag: DiagnoseEvent?,
    ): Pair<LastOperation, DiagnoseEvent?> =
        LastOperation(key, pkg, dualId, phase, nowMillis(), contextSuffix) to
            (installDiag ?: if (phase == OpPhase.SUCCESS) null else diagnoseEvent(DiagnoseCode.VERIFY_UNKNOWN, techDetail = contextSuffix))

    // ── Channel and device ──────────────────────────────────────────

    /** Probes the channels the preference allows and rebuilds the repository on the result. */
    private suspend fun probeChannel() {
        val pref = _state.value.channel
        val scope = pref.probeScope()
        val suPresent = detectSuPresent()
        val shizukuAuthorized = detectShizukuAuthorized()
        val probes = elevators.filter {
            (it.level == Privilege.ROOT && scope in setOf(ProbeScope.FULL, ProbeScope.ROOT_ONLY)) ||
                (it.level == Privilege.SHELL && shizukuAuthorized && scope in setOf(ProbeScope.FULL, ProbeScope.SHIZUKU_ONLY))
        }.mapNotNull { e -> runCatching { onIo { e.probe() } }.getOrNull() }
        val hasRoot = probes.any { it.hasRoot }
        val hasShizuku = probes.any { it.hasShizuku }
        val auto = if (pref == ChannelPreference.AUTO) resolveAutoProbe(suPresent, hasRoot, hasShizuku) else null
        val resolved = auto?.channel ?: pref.resolveChannel(suPresent, shizukuAuthorized)
        val gateway = when (resolved) {
            ResolvedChannel.ROOT -> suGateway
            ResolvedChannel.SHIZUKU -> shizukuGateway
            else -> buildGatewayForChannel(resolved, appPackageName)
        }
        activeGateway = gateway
        repo = DualRepository(gateway)
        val ready = channelReadyFor(gateway.privilege, hasRoot, hasShizuku)
        _state.update {
            it.copy(
                privilege = hookNeutralRoute(hasRoot, hasShizuku),
                execIdentity = gateway.privilege,
                resolvedGateway = resolved,
                anyProbePassed = hasRoot || hasShizuku,
                probeScope = scope,
                writeReady = ready,
                channelReady = ready,
                degrade = auto?.degrade,
            )
        }
    }

    /** Reloads profiles, the dual target and its clone list; the caller holds [opMutex]. */
    internal suspend fun refreshLocked() {
        val snap = onIo { repo.profilesSnapshot() }
        val target = onIo { repo.fetchDualTarget() }
        val confirmed = (target as? DualTargetResult.Confirmed)?.target
        val listed = confirmed?.let { t ->
            onIo { repo.listClonedPackages(t.userId, VerifiedTarget(t.userId, t.serial, t.parentId)) }
        }
        val now = nowMillis()
        _state.update { s ->
            val packages = (listed as? ListClonedResult.Ok)?.packages
            s.copy(
                loading = false,
                profiles = (snap as? ProfilesSnapshot.Loaded)?.profiles ?: s.profiles,
                cloned = packages ?: s.cloned,
                pmReadable = if (confirmed == null) null else packages != null,
                inventory = if (confirmed != null && packages != null) {
                    InventorySnapshot("pm", confirmed.userId, confirmed.serial, now, InventoryFreshness.FRESH, packages.size)
                } else {
                    s.inventory.toStaleOrUnknown(now, s.inventory.source)
                },
                diagnose = snap.toDiagnoseEvent() ?: s.diagnose,
                selectedKeys = if (confirmed == null) s.selectedKeys else s.selectedKeys.ifEmpty {
                    selectionStore.loadSelected(confirmed.userId, confirmed.serial)
                },
            )
        }
    }

    /** Probes the channels again and reloads everything; [announce] reports the channel reached. */
    fun reconnectAndRefresh(announce: Boolean = true) {
        viewModelScope.launch {
            probeChannel()
            if (announce) announceChannel()
            opMutex.withLock { refreshLocked() }
            refreshPolicyDraftNow()
        }
    }

    fun recheckPrivilege(announce: Boolean = true) {
        viewModelScope.launch {
            probeChannel()
            if (announce) announceChannel()
        }
    }

    private fun announceChannel() = _state.update {
        val block = writeBlockReason(it) as? BlockReason.Keyed
        it.copy(msg = block?.let { b -> stringOf(b.block) } ?: "${it.resolvedGateway} ${it.probeStatusText()}", msgKind = if (block == null) MsgKind.INFO else MsgKind.CHANNEL)
    }

    fun setChannel(pref: ChannelPreference) {
        _state.update { it.copy(channel = pref) }
        onChannelPreferenceChanged(pref)
        reconnectAndRefresh()
    }

    suspend fun fetchFreshVerifiedTarget(): VerifiedTarget =
        repo.fetchFreshVerifiedTarget() ?: throw IllegalStateException("no verified dual target")

    fun clone(pkg: String) {
        viewModelScope.launch { runClone(pkg) }
    }

    /** Clones every selected app key into the inventory's dual target and reports each outcome. */
    fun cloneSelected() {
        viewModelScope.launch {
            opMutex.withLock {
                if (!isWritable()) return@withLock
                val s = _state.value
                val target = SelectionTarget(s.inventory.targetId, s.inventory.targetSerial)
                val items = s.selectedKeys.map { key ->
                    val pkg = key.substringAfter(':')
                    BatchItemResult(key, pkg, onIo { CloneVerifiedExpectedCall(this@DualViewModel, pkg, target)() })
                }
                val ok = items.count { it.outcome is CloneOutcome.Success }
                val unknown = items.count { it.outcome is CloneOutcome.VerifyUnknown || it.outcome is CloneOutcome.ChannelError }
                _state.update { it.copy(batchReport = BatchReport(items, ok, items.size - ok - unknown, unknown)) }
                refreshLocked()
            }
        }
    }

    /** First step of a removal: pins the verified dual target the confirmation will act on. */
    fun requestRemove(pkg: String) {
        viewModelScope.launch {
            val target = (onIo { repo.fetchDualTarget() } as? DualTargetResult.Confirmed)?.target
            _state.update {
                if (target == null) it.copy(msg = "no dual profile", msgKind = MsgKind.NO_DUAL)
                else it.copy(pendingRemove = PendingRemove(pkg.trim(), target.userId, target.serial, "user ${target.userId}", nowMillis()))
            }
        }
    }

    fun cancelRemove() = _state.update { it.copy(pendingRemove = null) }

    fun confirmRemove() {
        val cur = _state.value.pendingRemove ?: return
        viewModelScope.launch {
            opMutex.withLock {
                if (!isWritable()) return@withLock
                val out = onIo {
                    repo.removeVerifiedExpected(cur.pkg, cur.dualId, cur.dualSerial) { _state.value.pendingRemove == cur }
                }
                _state.update { s ->
                    val (text, kind) = when (out) {
                        is RemoveOutcome.Success -> "removed: ${sanitizeUserEcho(cur.pkg)}" to MsgKind.INFO
                        is RemoveOutcome.InvalidPackage -> "invalid package" to MsgKind.INVALID
                        is RemoveOutcome.NoDual -> "no dual profile" to MsgKind.NO_DUAL
                        is RemoveOutcome.Cancelled -> "remove cancelled" to MsgKind.INFO
                        is RemoveOutcome.ChannelError -> "remove result unknown: ${sanitizeForDisplay(out.detail)}" to MsgKind.CHANNEL
                        else -> "remove failed: $out" to MsgKind.FAILED
                    }
                    s.copy(
                        pendingRemove = null,
                        cloned = if (out is RemoveOutcome.Success) s.cloned - cur.pkg else s.cloned,
                        diagnose = out.toDiagnoseEvent(cur.pkg) ?: s.diagnose,
                        msg = text,
                        msgKind = kind,
                    )
                }
            }
        }
    }

    /** Grants [permission] to the clone of [pkg] in the dual profile. */
    fun grant(pkg: String, permission: String) = runOnTarget { PmOutputParser.buildGrant(pkg, it, permission) }

    private fun runOnTarget(command: (Int) -> String) {
        viewModelScope.launch {
            val r = runCatching {
                val id = fetchFreshVerifiedTarget().userId
                onIo { activeGateway.run(command(id)) }
            }
            _state.update {
                val ok = r.getOrNull()?.let { res -> PmOutputParser.isSuccess(res.out + res.err, res.exit) } == true
                it.copy(msg = if (ok) "ok" else "failed: " + sanitizeForDisplay(r.exceptionOrNull()?.message ?: r.getOrNull()?.err.orEmpty()), msgKind = if (ok) MsgKind.INFO else MsgKind.FAILED)
            }
        }
    }

    // ── Selection ───────────────────────────────────────────────────

    fun select(pkg: String, selected: Boolean) =
        _state.update { it.copy(selectedKeys = if (selected) it.selectedKeys + pkg else it.selectedKeys - pkg) }

    fun saveSelection(): Boolean {
        val s = _state.value
        return selectionStore.save(SELECTION_SOURCE_MANUAL, s.inventory.targetId, s.selectedKeys, nowMillis(), s.inventory.targetSerial)
    }

    fun unsaveSelection() {
        viewModelScope.launch {
            SavedSelectionClearer(selectionStore)()
            _state.update { it.copy(selectedKeys = emptySet()) }
        }
    }

    // ── Hook diagnosis ──────────────────────────────────────────────

    fun diagnoseHook() {
        _state.update { it.copy(hookQuerying = true) }
        viewModelScope.launch {
            val d = onIo { diagnoseHookState(diagnosticGateways = listOf(activeGateway)) }
            _state.update { it.withHookDiagnosis(d, nowMillis()) }
        }
    }

    // ── Policy draft ────────────────────────────────────────────────

    private fun policyMessage(kind: PolicyTextKind, msgKind: MsgKind, count: Int = 0) =
        _state.update { it.copy(policyMessage = policyText(PolicyText(kind, count)), policyMessageKind = msgKind) }

    /** Reads the remote draft and shows it; a corrupt or unreachable store leaves it unknown. */
    private suspend fun refreshPolicyDraftNow() {
        val store = policyStore ?: return policyMessage(PolicyTextKind.NO_STORE_READ, MsgKind.CHANNEL)
        val result = boundedReconcileRead(store).first
        synchronized(policySettleLock) {
            if (result is LoadResult.Known) {
                noteLastKnownDraft(result.packages)
                policyFreshnessGen.incrementAndGet()
            } else {
                markPolicyUnknownLocked()
            }
            _state.update {
                it.copy(
                    policyDraft = (result as? LoadResult.Known)?.packages ?: it.policyDraft,
                    policyDraftKnown = result is LoadResult.Known,
                    policyRepair = result is LoadResult.Corrupt,
                    policyMessage = policyText(
                        PolicyText(
                            when (result) {
                                is LoadResult.Known -> PolicyTextKind.REFRESHED
                                LoadResult.Corrupt -> PolicyTextKind.CORRUPT_DETECTED
                                else -> PolicyTextKind.REFRESH_FAILED
                            },
                        ),
                    ),
                    policyMessageKind = if (result is LoadResult.Known) MsgKind.INFO else MsgKind.CHANNEL,
                )
            }
        }
    }

    fun refreshPolicyDraft() {
        viewModelScope.launch { refreshPolicyDraftNow() }
    }

    /**
     * First step of a write: keeps the ticked packages found in the source catalog as the
     * pending write, which the confirm dialog shows.
     */
    fun requestPolicyWrite(ticks: Set<String>, catalog: Set<String>) {
        val s = _state.value
        val block = when {
            userIdOf() != 0 -> PolicyTextKind.OWNER_WRITE
            policyStore == null -> PolicyTextKind.NO_STORE_WRITE
            s.policyWritePhase != PolicyWritePhase.IDLE -> PolicyTextKind.IN_PROGRESS
            !s.policyDraftKnown -> PolicyTextKind.UNKNOWN_REFRESH
            ticks.isEmpty() -> PolicyTextKind.EMPTY_SELECTION
            catalog.isEmpty() -> PolicyTextKind.CATALOG_LOADING
            else -> null
        }
        if (block != null) return policyMessage(block, MsgKind.INVALID)
        val kept = sanitizeHookPolicy(ticks.filterTo(mutableSetOf()) { it in catalog })
        if (kept.isEmpty()) return policyMessage(PolicyTextKind.CATALOG_MISSING, MsgKind.INVALID)
        _state.update {
            it.copy(
                pendingPolicyWrite = PendingPolicyWrite(
                    packages = kept,
                    requestedAtMs = elapsedRealtime(),
                    droppedCount = ticks.size - kept.size,
                    baseDraftVersion = policyDraftVersion.get(),
                    baseCoordinatorRevision = policyTxCoordinator?.currentRevision() ?: -1L,
                    baseFreshGen = policyFreshnessGen.get(),
                    baseWarnedOld = it.policyDraft,
                ),
                policyWritePhase = PolicyWritePhase.QUEUED,
                policyPhaseEpoch = policyPhaseEpoch.incrementAndGet(),
            )
        }
    }

    fun cancelPolicyWrite() {
        _state.update {
            it.copy(pendingPolicyWrite = null, policyWritePhase = PolicyWritePhase.IDLE, policyPhaseEpoch = policyPhaseEpoch.incrementAndGet(), policyMessage = policyText(PolicyText(PolicyTextKind.CANCELLED)), policyMessageKind = MsgKind.INFO)
        }
    }

    /**
     * Writes the pending draft once the user ticked the acknowledgement, within the 5-minute
     * confirmation window and, where entries would be dropped, with a consent that still
     * matches the remote set.
     */
    fun confirmPolicyWrite(acknowledged: Boolean, consent: PolicyWriteConsent? = null) {
        val pending = _state.value.pendingPolicyWrite ?: return policyMessage(PolicyTextKind.NO_PENDING, MsgKind.INVALID)
        val store = policyStore ?: return policyMessage(PolicyTextKind.NO_STORE_WRITE, MsgKind.INVALID)
        if (!acknowledged) return policyMessage(PolicyTextKind.POLICY_NOT_ACKNOWLEDGED, MsgKind.INVALID)
        if (elapsedRealtime() - pending.requestedAtMs > CONFIRM_TTL_MS) {
            _state.update { it.copy(pendingPolicyWrite = null, policyWritePhase = PolicyWritePhase.IDLE) }
            return policyMessage(PolicyTextKind.TTL_EXPIRED, MsgKind.INVALID)
        }
        val old = pending.baseWarnedOld
        val delta = if (old == null) emptySet() else policyRemovalDelta(old, pending.packages)
        if (delta.isNotEmpty() && (consent == null || !consentDeltaMatchesAuthoritative(consent, old, pending.packages))) {
            return policyMessage(PolicyTextKind.UNKNOWN_REFRESH, MsgKind.INVALID)
        }
        val tx = PolicyTx(nextTxId(), "write", pending = pending, sanitized = pending.packages)
        startPolicyTx(tx, store) { coord, abort -> PolicyWriteCommitBlock(this, tx, coord, pending, abort)() }
    }

    /** Clears the remote draft; an unknown remote needs a second clear within 5 minutes. */
    fun clearPolicyDraft() {
        val store = policyStore ?: return policyMessage(PolicyTextKind.NO_STORE_CLEAR, MsgKind.INVALID)
        if (userIdOf() != 0) return policyMessage(PolicyTextKind.OWNER_OPERATE, MsgKind.INVALID)
        val s = _state.value
        if (s.policyWritePhase == PolicyWritePhase.SAVING || s.policyWritePhase == PolicyWritePhase.RECONCILING) {
            return policyMessage(PolicyTextKind.BUSY, MsgKind.INFO)
        }
        when (clearPolicyButtonRoute(s.policyDraftKnown, s.policyRepair, corruptRepairArmedAt != null)) {
            ClearPolicyButtonRoute.REPAIR_REQUEST -> {
                corruptRepairArmedAt = elapsedRealtime()
                return policyMessage(PolicyTextKind.CORRUPT_REPAIR_FIRST, MsgKind.VERIFY)
            }
            ClearPolicyButtonRoute.REPAIR_CONFIRM -> {
                if (armExpired(corruptRepairArmedAt)) {
                    corruptRepairArmedAt = elapsedRealtime()
                    return policyMessage(PolicyTextKind.CORRUPT_REPAIR_FIRST, MsgKind.VERIFY)
                }
                val tx = PolicyTx(nextTxId(), "repair", isRepair = true, isClear = true)
                return startPolicyTx(tx, store) { _, abort -> clearCommit(tx, abort) }
            }
            ClearPolicyButtonRoute.CLEAR -> Unit
        }
        if (!s.policyDraftKnown) {
            val armed = blindClearArmedAt
            if (armed == null || armExpired(armed)) {
                blindClearArmedAt = elapsedRealtime()
                return policyMessage(if (armed == null) PolicyTextKind.BLIND_CLEAR_FIRST else PolicyTextKind.BLIND_CLEAR_EXPIRED, MsgKind.VERIFY)
            }
        }
        val tx = PolicyTx(nextTxId(), "clear", isClear = true)
        startPolicyTx(tx, store) { _, abort -> clearCommit(tx, abort) }
    }

    private suspend fun clearCommit(tx: PolicyTx, abort: Ref.BooleanRef) {
        val coordinator = policyTxCoordinator ?: return armAndStartTxDeferred(tx)
        val rev = Ref.ObjectRef<Long?>()
        clearPolicyDraftCommitAction(coordinator, tx, abort, rev)()
    }

    private fun armExpired(armedAt: Long?): Boolean = armedAt == null || elapsedRealtime() - armedAt > CONFIRM_TTL_MS

    private val localTxId = AtomicLong()
    private fun nextTxId(): Long = policyTxCoordinator?.nextTxId() ?: localTxId.incrementAndGet()

    /**
     * Claims [tx] with the coordinator, runs [commit] under its commit lock (which arms the
     * I/O unless it sets the abort flag) and then reconciles the store's read-back.
     */
    private fun startPolicyTx(
        tx: PolicyTx,
        store: HookPolicyStore,
        commit: suspend (PolicyTxCoordinator, Ref.BooleanRef) -> Unit,
    ) {
        val coordinator = policyTxCoordinator
        viewModelScope.launch {
            if (coordinator != null && coordinator.tryClaimWrite(tx, -1L) != PolicyTxCoordinator.ClaimWriteResult.CLAIMED) {
                policyMessage(PolicyTextKind.BUSY, MsgKind.INFO)
                coordinator.activeTx.get()?.let { launchLoserSync(coordinator, it, this@DualViewModel) }
                return@launch
            }
            policyRevisionStale.set(false)
            activePolicyTx.set(tx)
            _state.update { it.copy(policyWritePhase = PolicyWritePhase.SAVING, policyPhaseEpoch = policyPhaseEpoch.incrementAndGet(), policyMessage = "", policyMessageKind = MsgKind.NONE) }
            val versionAtStart = policyDraftVersion.get()
            val ownership = policyOwnershipGen.incrementAndGet()
            val epochAtStart = tx.adoptionEpoch.get()
            val revAtAttach = authoritativeRevisionSample() ?: -1L
            val abort = Ref.BooleanRef()
            if (coordinator != null) coordinator.withCommitLock { commit(coordinator, abort) } else armAndStartTxDeferred(tx)
            if (abort.element) {
                if (coordinator != null) CommitLockCall(coordinator, tx)()
                activePolicyTx.compareAndSet(tx, null)
                endPolicyPhaseUnresolved()
                return@launch
            }
            _state.update { it.copy(policyWritePhase = PolicyWritePhase.RECONCILING) }
            val settling = Ref.BooleanRef().apply { element = true }
            if (tx.isClear) {
                ClearReconcilerWork(this@DualViewModel, revAtAttach, settling, tx, versionAtStart, ownership, epochAtStart, store).run()
            } else {
                ConfirmReconcileJob(this@DualViewModel, revAtAttach, settling, tx, versionAtStart, ownership, epochAtStart, store).run()
            }
            if (_state.value.policyWritePhase == PolicyWritePhase.RECONCILING) {
                DeferredAutoRecheck(this@DualViewModel, tx, versionAtStart, policyPhaseEpoch.get())()
            }
        }
    }

    /** Starts the store I/O of an armed transaction; its deferred completes with the result. */
    fun armAndStartTxDeferred(tx: PolicyTx) {
        val store = policyStore ?: return run { tx.deferred.complete(false) }
        activePolicyTx.set(tx)
        viewModelScope.launch(Dispatchers.IO) {
            val ok = try {
                when {
                    tx.isRepair -> store.repairCorrupt().also { lastRepairResult = it }.let {
                        it == RepairResult.Repaired || it == RepairResult.RepairedNoBackup
                    }
                    tx.isClear -> clearPolicyDraftDeferred(false, this@DualViewModel, store)
                    else -> saveDeferred(store, tx.sanitized.orEmpty())
                }
            } catch (e: CancellationException) {
                tx.deferred.cancel(e)
                throw e
            } catch (_: Exception) {
                false
            }
            tx.deferred.complete(ok)
        }
    }

    /** Reads the store within [policyIoTimeoutMs]; the flag is true when the read did not finish. */
    suspend fun boundedReconcileRead(store: HookPolicyStore): Pair<LoadResult, Boolean> {
        val read = withTimeoutOrNull(policyIoTimeoutMs) { onIo { PolicyLoadResultCall(store)() } }
        return (read ?: LoadResult.Unavailable) to (read == null)
    }

    suspend fun joinPolicyTxBounded(tx: PolicyTx): Boolean? =
        withTimeoutOrNull(policyIoTimeoutMs) { com.galmelio.plus.joinPolicyTxBounded(tx) }

    fun canJoinTx(tx: PolicyTx): Boolean =
        tx.ownerAlive.get() && !tx.deferred.isCancelled &&
            (policyTxCoordinator?.activeTx?.get() ?: activePolicyTx.get()) === tx

    @OptIn(ExperimentalCoroutinesApi::class)
    fun decidePolicyTxSettle(tx: PolicyTx, result: LoadResult): PolicyTxSettle {
        val expected = if (tx.isClear) emptySet() else tx.sanitized.orEmpty()
        val failed = tx.deferred.isCompleted && !tx.deferred.isCancelled && !tx.deferred.getCompleted()
        return when {
            result is LoadResult.Known && result.packages == expected -> PolicyTxSettle.Success(result.packages)
            failed -> PolicyTxSettle.Failed
            result is LoadResult.Known -> PolicyTxSettle.Mismatch
            else -> PolicyTxSettle.Unresolved
        }
    }

    /** Releases the claim and stages the placeholder that the terminal will replace. */
    suspend fun claimForPublish(tx: PolicyTx, epochAtStart: Long, revAtAttach: Long): Boolean {
        val coordinator = policyTxCoordinator ?: return activePolicyTx.get() === tx
        val placeholder = PolicySettled(tx.txId, tx.key, emptySet(), false, MsgKind.NONE, "", false)
        return coordinator.completeWithRevisionChecked(tx, placeholder, revAtAttach, epochAtStart)
    }

    /** Publishes [term] and applies [apply] to the state under the settle lock. */
    suspend fun settleReconcilerTerminal(tx: PolicyTx, term: PolicySettled, apply: () -> Unit) {
        val coordinator = policyTxCoordinator
        val staged = if (coordinator != null) coordinator.stageRealPayload(term) else term
        synchronized(policySettleLock) {
            activePolicyTx.compareAndSet(tx, null)
            tx.ownerAlive.set(false)
            apply()
            if (staged != null && coordinator != null) observedSnapshot.set(ObservedRevision(staged.rev, coordinator.orphanDropGen.get()))
        }
        if (staged != null) coordinator?.emitStaged(staged)
    }

    fun repairSuccessTerminal(tx: PolicyTx): Pair<String, MsgKind>? =
        if (!tx.isRepair) null
        else if (lastRepairResult == RepairResult.RepairedNoBackup) policyText(PolicyText(PolicyTextKind.REPAIRED_NO_BACKUP)) to MsgKind.VERIFY
        else policyText(PolicyText(PolicyTextKind.CORRUPT_REPAIRED)) to MsgKind.INFO

    fun writeSuccessMsg(count: Int, pending: PendingPolicyWrite?, sanitized: Set<String>?): String {
        val dropped = pending?.droppedCount ?: 0
        val text = policyText(PolicyText(PolicyTextKind.WRITE_SUCCESS, sanitized?.size ?: count))
        return if (dropped > 0) text + "\n" + policyText(PolicyText(PolicyTextKind.DROPPED, dropped)) else text
    }

    fun noteLastKnownDraft(draft: Set<String>) {
        policyTxCoordinator?.lastKnownPolicyDraft?.set(draft)
    }

    /** The remote draft is no longer known; the caller holds [policySettleLock]. */
    fun markPolicyUnknownLocked() {
        policyFreshnessGen.incrementAndGet()
        policyTxCoordinator?.lastKnownPolicyDraft?.set(null)
        _state.update { it.copy(policyDraftKnown = false) }
    }

    fun disarmCorruptRepair() {
        corruptRepairArmedAt = null
    }

    fun disarmBlindClear() {
        blindClearArmedAt = null
    }

    fun bumpPolicyGenerations() {
        policyDraftVersion.incrementAndGet()
        policyFreshnessGen.incrementAndGet()
    }

    /** The coordinator's committed revision, or the test sampler's; null when unreadable. */
    fun authoritativeRevisionSample(): Long? {
        revisionSamplerForTests?.let { return it() }
        return policyTxCoordinator?.currentRevision()?.takeIf { it != -1L } ?: 0L
    }

    fun noteRevisionSampleFailure() = endPolicyPhaseUnresolved()

    /** Ends the write phase with the store's outcome unknown. */
    private fun endPolicyPhaseUnresolved() = _state.update {
        it.copy(policyWritePhase = PolicyWritePhase.IDLE, policyPhaseEpoch = policyPhaseEpoch.incrementAndGet(), policyMessage = policyText(PolicyText(PolicyTextKind.UNRESOLVED_REFRESH)), policyMessageKind = MsgKind.CHANNEL)
    }

    /** A save or clear that also repaired an invalid version raises the app's repair hint. */
    fun noteInvalidVersionRepairAfterCommit(store: HookPolicyStore, ok: Boolean) {
        if (ok && store.consumeInvalidVersionRepair()) policyTxCoordinator?.markRepairHint(policyDraftVersion.get())
    }

    /** Applies results another transaction published after the one this model last saw. */
    fun drainForeignUpdatesUnderCommitLock(tx: PolicyTx, coordinator: PolicyTxCoordinator) {
        val latest = coordinator.latest.value ?: return
        if (latest.txId == tx.txId || latest.rev <= observedSnapshot.get().rev) return
        applySettled(latest)
    }

    fun applyAuthoritativeSettled(tx: PolicyTx, settled: PolicySettled) {
        activePolicyTx.compareAndSet(tx, null)
        applySettled(settled)
    }

    private fun applySettled(settled: PolicySettled) {
        synchronized(policySettleLock) {
            if (settled.known) noteLastKnownDraft(settled.policyDraft)
            observedSnapshot.set(ObservedRevision(settled.rev, policyTxCoordinator?.orphanDropGen?.get() ?: 0L))
            _state.update {
                it.copy(
                    policyDraft = settled.policyDraft,
                    policyDraftKnown = settled.known,
                    policyMessage = settled.msg,
                    policyMessageKind = settled.kind,
                    policyWritePhase = PolicyWritePhase.IDLE,
                    policyPhaseEpoch = policyPhaseEpoch.incrementAndGet(),
                )
            }
        }
    }

    /** No settled result came for [tx]: read the store back and end the write phase. */
    suspend fun runObserverFallback(tx: PolicyTx, coord: PolicyTxCoordinator) {
        activePolicyTx.compareAndSet(tx, null)
        refreshPolicyDraftNow()
        _state.update { it.copy(policyWritePhase = PolicyWritePhase.IDLE, policyPhaseEpoch = policyPhaseEpoch.incrementAndGet()) }
    }

    /** Re-reads the draft once a transaction left the phase reconciling and nothing moved since. */
    suspend fun autoRecheckTx(tx: PolicyTx, attachedVersion: Long, attachedEpoch: Long) {
        delay(policyIoTimeoutMs)
        if (policyDraftVersion.get() != attachedVersion || policyPhaseEpoch.get() != attachedEpoch) return
        if (activePolicyTx.get() !== tx && activePolicyTx.get() != null) return
        val coordinator = policyTxCoordinator ?: return refreshPolicyDraftNow()
        coordinator.tryCompleteClaim(tx)
        runObserverFallback(tx, coordinator)
    }

    /**
     * Re-checks a consent before the destructive step: the dual target must be the captured one
     * and the delta's installed clones must not have changed.
     */
    suspend fun runPolicyWriteConsentFence(consent: PolicyWriteConsent): PreClearContinueOutcome {
        val target = runCatching { fetchFreshVerifiedTarget() }.getOrNull() ?: return PreClearContinueOutcome.CannotDetermine
        if (consent.capturedUserId != null && (target.userId != consent.capturedUserId ||
                (consent.capturedSerial != null && consent.capturedSerial != target.serial?.toString()))
        ) return PreClearContinueOutcome.TargetChanged
        return probeDualApps(consent.delta, target.userId, activeGateway).membershipOutcome(consent.capturedInstalled)
    }

    init {
        reconnectAndRefresh(false)
    }

    private companion object {
        const val CONFIRM_TTL_MS = 5 * 60 * 1000L
    }
}
