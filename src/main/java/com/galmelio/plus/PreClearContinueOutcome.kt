/*
 * A closed set of four results, so a when over them can cover every case without an else branch.
 */
package com.galmelio.plus

/** 预清理确认后「重验目标 + 门控」的结果：进入清理 / 取消 / 无法判定 */
sealed interface PreClearContinueOutcome {
    data object ProceedOk : PreClearContinueOutcome
    data object TargetChanged : PreClearContinueOutcome
    data object CannotDetermine : PreClearContinueOutcome
    data object CloneMembershipChanged : PreClearContinueOutcome
}
