package com.galmelio.plus

import com.galmelio.core.CloneOutcome
import com.galmelio.core.ProfilesSnapshot
import com.galmelio.core.RemoveOutcome
import com.galmelio.hook.HookMarker
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Inventory older than this is considered stale evidence for Hook verdicts. */
const val INVENTORY_STALE_AFTER_MS = 5L * 60 * 1000

const val MARKER_TIME_PREFIX = ""

const val MARKER_TIME_UNKNOWN_TEXT = ""

const val QUERY_TIME_PREFIX = ""

/** Sentinel for "no target profile id". */
const val NO_TARGET_ID = -1

const val STALE_EVIDENCE_HINT = "（可能為重啟前舊資料，僅存在性證據）"

const val VIA_GATEWAY_SUFFIX = "（經真通道讀取）"

/** True unless the inventory is FRESH and younger than [maxAgeMs] (default 5 min). */
fun InventorySnapshot.needsRefresh(now: Long, maxAgeMs: Long = INVENTORY_STALE_AFTER_MS): Boolean {
    return when (freshness) {
        InventoryFreshness.FRESH -> {
            queryTimeMs <= 0L || now < queryTimeMs || (now - queryTimeMs) >= maxAgeMs
        }
        InventoryFreshness.STALE -> true
        InventoryFreshness.UNKNOWN -> true
    }
}

/**
 * A FRESH snapshot becomes [InventoryFreshness.STALE] and keeps its query time and count;
 * any other snapshot becomes [InventoryFreshness.UNKNOWN] stamped with [now].
 */
fun InventorySnapshot.toStaleOrUnknown(
    now: Long,
    source: String,
    targetId: Int = NO_TARGET_ID,
    targetSerial: Int? = this.targetSerial,
): InventorySnapshot = when (freshness) {
    InventoryFreshness.FRESH -> copy(
        source = source,
        targetId = if (targetId > NO_TARGET_ID) targetId else this.targetId,
        targetSerial = targetSerial,
        freshness = InventoryFreshness.STALE,
        queryTimeMs = this.queryTimeMs, // preserve original query time — stale data was NOT queried now
    )
    else -> InventorySnapshot(
        source = source,
        targetId = if (targetId > NO_TARGET_ID) targetId else this.targetId,
        targetSerial = targetSerial,
        queryTimeMs = now,
        freshness = InventoryFreshness.UNKNOWN,
        count = count,
    )
}

fun formatTimeMs(ms: Long): String =
    if (ms <= 0L) MARKER_TIME_UNKNOWN_TEXT
    else SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(ms))

fun formatTimeMs(ms: Long?): String = if (ms == null) MARKER_TIME_UNKNOWN_TEXT else formatTimeMs(ms)

fun HookDiagnosis.toEvidence(queriedAtMs: Long): HookEvidence {
    val ts = HookMarker.parseTimeMs(raw)
    return HookEvidence(status, scopes, queriedAtMs, ts?.let { if (it > 0L) it else null }, viaGateway)
}

fun HookEvidence.displayText(): String = HookDiagnosis(status, scopes).displayText() + timeEvidenceText()

fun HookEvidence.timeEvidenceText(): String {
    val marker = if (markerTimeMs != null) "${MARKER_TIME_PREFIX}${formatTimeMs(markerTimeMs)}" else ""
    val query = "${QUERY_TIME_PREFIX}${formatTimeMs(queriedAtMs)}"
    val stale = markerTimeMs != null && markerTimeMs > 0 && queriedAtMs > 0 &&
        (queriedAtMs - markerTimeMs) > INVENTORY_STALE_AFTER_MS
    val hint = if (stale) STALE_EVIDENCE_HINT else ""
    val gw = if (viaGateway) VIA_GATEWAY_SUFFIX else ""
    return "$marker$query$hint$gw"
}

/** Hard ceiling per diagnostic detail. */
const val MAX_DIAG_DETAIL_CHARS = 2000

/** Copy/export ceiling for the whole 【診斷匯出】 text. */
const val MAX_DIAG_EXPORT_CHARS = 4000

/** Longest accepted single-line package input. */
const val MAX_PACKAGE_INPUT_CHARS = 256

/** Placeholder when an inventory has never been queried. */
const val NEVER_QUERIED_TEXT = ""

/** Caps a detail string at [MAX_DIAG_DETAIL_CHARS]. */
fun capDetail(raw: String): String =
    if (raw.length > MAX_DIAG_DETAIL_CHARS) raw.take(MAX_DIAG_DETAIL_CHARS) else raw

fun diagnoseEvent(code: DiagnoseCode, exit: Int? = null, techDetail: String = ""): DiagnoseEvent {
    val (summary, next) = DiagnoseStrings.TABLE.getValue(code)
    return DiagnoseEvent(code, summary, next, exit, capDetail(techDetail))
}

/** Map a typed [CloneOutcome] to a [DiagnoseCode]. */
fun CloneOutcome.toDiagnoseCode(): DiagnoseCode = when (this) {
    is CloneOutcome.Success -> DiagnoseCode.OK
    is CloneOutcome.NoDual -> DiagnoseCode.NO_DUAL
    is CloneOutcome.ChannelError -> DiagnoseCode.CHANNEL_ERROR
    is CloneOutcome.InvalidPackage -> DiagnoseCode.INVALID_INPUT
    is CloneOutcome.InstallFailed -> DiagnoseCode.OP_FAILED
    is CloneOutcome.VerifyFailed -> DiagnoseCode.VERIFY_MISMATCH
    is CloneOutcome.VerifyUnknown -> DiagnoseCode.VERIFY_UNKNOWN
    is CloneOutcome.TargetMismatch -> DiagnoseCode.VERIFY_MISMATCH
}

fun RemoveOutcome.toDiagnoseCode(): DiagnoseCode = when (this) {
    is RemoveOutcome.Success -> DiagnoseCode.OK
    is RemoveOutcome.NoDual -> DiagnoseCode.NO_DUAL
    is RemoveOutcome.ChannelError -> DiagnoseCode.CHANNEL_ERROR
    is RemoveOutcome.InvalidPackage -> DiagnoseCode.INVALID_INPUT
    is RemoveOutcome.RemoveFailed -> DiagnoseCode.OP_FAILED
    is RemoveOutcome.StillInstalled -> DiagnoseCode.STILL_INSTALLED
    is RemoveOutcome.VerifyUnknown -> DiagnoseCode.VERIFY_UNKNOWN
    is RemoveOutcome.TargetMoved -> DiagnoseCode.VERIFY_MISMATCH
    is RemoveOutcome.SerialMismatch -> DiagnoseCode.VERIFY_MISMATCH
    is RemoveOutcome.Cancelled -> DiagnoseCode.OK
}

fun CloneOutcome.toDiagnoseEvent(pkg: String = "", exit: Int? = null): DiagnoseEvent? {
    val code = toDiagnoseCode()
    if (code == DiagnoseCode.OK) return null
    val detail = when (this) {
        is CloneOutcome.InstallFailed -> redactPii(detail)
        is CloneOutcome.ChannelError -> redactPii(detail)
        is CloneOutcome.VerifyFailed ->
            if (pkg.isBlank()) "pkg not installed for user $dualId" else "${redactPackage(pkg)} not installed for user $dualId"
        is CloneOutcome.VerifyUnknown -> redactPii(detail)
        is CloneOutcome.TargetMismatch ->
            "verified id $actualId != expected $expectedId (serial ${actualSerial ?: "?"} != ${expectedSerial ?: "?"})"
        else -> ""
    }
    return diagnoseEvent(code, exit, detail)
}

fun RemoveOutcome.toDiagnoseEvent(pkg: String = "", exit: Int? = null): DiagnoseEvent? {
    val code = toDiagnoseCode()
    if (code == DiagnoseCode.OK) return null
    val detail = when (this) {
        is RemoveOutcome.RemoveFailed -> redactPii(detail)
        is RemoveOutcome.ChannelError -> redactPii(detail)
        // Blank pkg must not look like a real package.
        is RemoveOutcome.StillInstalled ->
            if (pkg.isBlank()) "pkg still installed for user $dualId" else "${redactPackage(pkg)} still installed for user $dualId"
        is RemoveOutcome.VerifyUnknown -> redactPii(detail)
        is RemoveOutcome.TargetMoved -> "verified id $verified != expected $expected"
        is RemoveOutcome.SerialMismatch -> "serial ${actual ?: "?"} != expected ${expected ?: "?"}"
        else -> ""
    }
    return diagnoseEvent(code, exit, detail)
}

fun ProfilesSnapshot.toDiagnoseEvent(): DiagnoseEvent? = when (this) {
    is ProfilesSnapshot.Loaded -> null
    is ProfilesSnapshot.ChannelError -> diagnoseEvent(DiagnoseCode.CHANNEL_ERROR, techDetail = redactPii(detail))
}

private val PKG_TOKEN = Regex("")
private val EMAIL_TOKEN = Regex("")
private val IP_TOKEN = Regex("")
private val PATH_TOKEN = Regex("")
private val CONTROL_CHARS = Regex("")

fun redactEmail(text: String): String = EMAIL_TOKEN.replace(text, "<email>")

fun redactIp(text: String): String = IP_TOKEN.replace(text, "")

/** PII must never reach the main channel. */
fun redactPii(text: String): String = redactIp(PKG_TOKEN.replace(redactEmail(text), "<pkg>"))

fun redactPaths(text: String): String = PATH_TOKEN.replace(text, "<path>")

/**
 * Replaces control chars, redacts PII and paths, and caps the length before any
 * main-channel / clipboard rendering.
 */
fun sanitizeForDisplay(raw: String): String =
    redactPaths(redactPii(raw.replace(CONTROL_CHARS, " "))).take(500)

/**
 * Replaces control chars and caps length for user-echoed values; no PII redaction.
 */
fun sanitizeUserEcho(raw: String): String = raw.replace(CONTROL_CHARS, " ").take(500)

/**
 * Masks a package name down to its first segment: `com.example.app` → `com.***`.
 * Input without a dot, or with an empty first segment, becomes `***`.
 */
fun redactPackage(pkg: String): String {
    val trimmed = pkg.trim()
    val head = trimmed.substringBefore(".").takeIf { it.isNotEmpty() } ?: return "***"
    return if (trimmed.contains(".")) "$head.***" else "***"
}

/** Strip the same control-char class as [sanitizeForDisplay] but WITHOUT PII redaction — for user-echo fields shown next to pkg. */
private fun cleanForExport(s: String): String = s.replace(CONTROL_CHARS, " ")

/** Build a self-diagnosis bundle for one-tap copy. */
fun buildDiagnosticExport(state: UiState): String {
    val sb = StringBuilder()
    // Privacy header — user must confirm before sharing externally.
    sb.appendLine("【診斷匯出（已遮蔽可辨識資料，分享前請人工確認，僅本機預覽）】")
    val d = state.diagnose
    if (d != null) {
        sb.appendLine("${d.code.stableId}")
        sb.appendLine("${d.summaryZh}")
        sb.appendLine("${d.nextStepZh}")
        if (d.exit != null) sb.appendLine("exit：${d.exit}")
        if (d.techDetail.isNotEmpty()) sb.appendLine("${cleanForExport(d.techDetail)}")
    } else sb.appendLine("")
    sb.appendLine("${state.inventory.freshness} target=${state.inventory.targetId}" +
        "${state.inventory.count}${cleanForExport(state.inventory.source)}${formatTimeMs(state.inventory.queryTimeMs)}")
    val op = state.lastOperation
    if (op != null) {
        val t = if (op.pinnedTarget > NO_TARGET_ID) " target=${op.pinnedTarget}" else ""
        sb.appendLine("${redactPackage(cleanForExport(op.appKey))}$t${op.phase}${formatTimeMs(op.timeMs)}")
        if (op.detail.isNotEmpty()) sb.appendLine("${cleanForExport(op.detail)}")
    } else sb.appendLine("上次操作：無")
    val ev = state.hookStatus
    val scopes = cleanForExport(state.hookScopes.sorted().joinToString(","))
    sb.appendLine("Hook：$ev$scopes marker時間=${state.hookMarkerTimeMs?.let { formatTimeMs(it) } ?: MARKER_TIME_UNKNOWN_TEXT}${formatTimeMs(state.hookQueriedAtMs)}")
    val channel = state.channel
    val gw = state.resolvedGateway
    sb.appendLine("$channel$gw${state.execIdentity}")
    // The export goes through the same redaction as the main display.
    return redactPaths(redactPii(sb.toString())).let {
        if (it.length > MAX_DIAG_EXPORT_CHARS) it.take(MAX_DIAG_EXPORT_CHARS) else it
    }
}

fun diagnosticExportCopyText(state: UiState): String = buildDiagnosticExport(state)
