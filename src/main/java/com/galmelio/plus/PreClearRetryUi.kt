/*
 * Pure helpers for the pre-clear retry flow: a gate that lets the flow proceed only when nothing
 * is removed, resource ids for the probe-failed dialog, and the reduction of a guide refresh to
 * one decision that is then dispatched only while the host is alive.
 */
package com.galmelio.plus

/**
 * 预清理确认期原地重试管线的纯函数层：终局判定 + 弹窗配置。
 */

/**
 * 仅当 old 集已验证且清理集为空时放行。
 * @param snapKnown old 集是否已验证
 */
internal fun noRemovalAllowed(snapKnown: Boolean, delta: Set<String>): Boolean = snapKnown && delta.isEmpty()

/** 失败对话框配置：写侧与清理侧分流标题/正文，unknown 时换用刷新重试钮文 */
internal fun probeFailedDialogConfig(write: Boolean, unknown: Boolean): ProbeFailedDialogConfig = ProbeFailedDialogConfig(
    if (write) R.string.pre_write_probe_failed_title else R.string.pre_clear_probe_failed_title,
    if (write) R.string.pre_write_probe_failed_message else R.string.pre_clear_probe_failed_message,
    if (unknown) R.string.pre_clear_unknown_refresh_retry else R.string.pre_clear_probe_failed_retry,
    R.string.pre_clear_cancel,
)

/**
 * 将一次复核结果收束为单一下一态：
 * - settled.corrupt   → CORRUPT_GUIDE；
 * - settled.known     → CONTINUE；
 * - otherwise         → UNAVAILABLE_GUIDE。
 */
internal fun policyWarningRetryDecision(settled: PolicyRefreshSettled): PolicyWarningRetryDecision = when {
    // Corrupt is checked first, so a result that is both corrupt and known still yields
    // CORRUPT_GUIDE.
    settled.corrupt -> PolicyWarningRetryDecision.CORRUPT_GUIDE
    settled.known -> PolicyWarningRetryDecision.CONTINUE
    else -> PolicyWarningRetryDecision.UNAVAILABLE_GUIDE
}

/**
 * 按决策分派对应回调；宿主已不存活时什么也不做。
 */
internal fun applyWarningRetryDecision(
    decision: PolicyWarningRetryDecision,
    hostAlive: Boolean,
    onContinue: () -> Unit,
    onCorrupt: () -> Unit,
    onUnavailable: () -> Unit,
) {
    if (!hostAlive) return
    // While the host is alive, exactly one callback runs for each call.
    when (decision) {
        PolicyWarningRetryDecision.CONTINUE -> onContinue()
        PolicyWarningRetryDecision.CORRUPT_GUIDE -> onCorrupt()
        PolicyWarningRetryDecision.UNAVAILABLE_GUIDE -> onUnavailable()
    }
}
