package com.galmelio.plus

/**
 * Policy 写入的 snooze 门：仅收口窗口（RECONCILING）放行。
 */
internal fun policyWriteSnoozeEnabled(phase: PolicyWritePhase): Boolean =
    phase == PolicyWritePhase.RECONCILING
