/*
 * Re-checks the captured target and clone membership with revalidatePreClearContinue, and calls
 * onProceed only for ProceedOk. Any exception from the re-check counts as CannotDetermine. A
 * finishing or destroyed activity cancels whatever the outcome was. Every other outcome is logged
 * with a status label, shown as a toast, and followed by onCancel.
 */
package com.galmelio.plus

import android.widget.Toast
import androidx.activity.ComponentActivity
import com.galmelio.core.VerifiedTarget

/**
 * Re-validates the captured target and clone membership before continuing;
 * proceeds only on ProceedOk, otherwise cancels.
 */
suspend fun preClearContinueCheck(
    target: PreClearDualTarget,
    installed: Set<String>,
    resolveLiveTarget: () -> PreClearDualTarget?,
    fetchFreshVerifiedTarget: suspend () -> VerifiedTarget?,
    reprobe: suspend () -> DualProbeResult,
    host: ComponentActivity,
    onCancel: () -> Unit,
    onProceed: () -> Unit
) {
    val outcome: PreClearContinueOutcome = try {
        revalidatePreClearContinue(
            target,
            installed,
            resolveLiveTarget,
            fetchFreshVerifiedTarget,
            reprobe
        )
    } catch (e: Exception) {
        // This catch takes every Exception, CancellationException included. Cancellation during
        // the re-check therefore also ends as CannotDetermine and then onCancel.
        preClearLog("pre-clear continue aborted: revalidation status=exception")
        PreClearContinueOutcome.CannotDetermine
    }
    if (host.isFinishing || host.isDestroyed) {
        preClearLog("pre-clear continue aborted: host gone status=finishing-or-destroyed")
        try { onCancel() } catch (_: Exception) {}
        return
    }
    if (outcome is PreClearContinueOutcome.ProceedOk) {
        try {
            onProceed()
        } catch (e: Exception) {
            preClearLog("pre-clear continue onProceed failed status=exception")
            try { onCancel() } catch (_: Exception) {}
        }
    } else {
        // The ProceedOk branch cannot run here. It is still required because this when expression
        // must be exhaustive over the outcome types.
        val reason = when (outcome) {
            is PreClearContinueOutcome.CloneMembershipChanged -> "membership-changed"
            is PreClearContinueOutcome.TargetChanged -> "target-changed"
            is PreClearContinueOutcome.CannotDetermine -> "cannot-determine"
            is PreClearContinueOutcome.ProceedOk -> "proceed-ok"
        }
        preClearLog("pre-clear continue aborted status=" + reason)
        try {
            Toast.makeText(host, R.string.pre_clear_continue_recheck_failed, Toast.LENGTH_LONG).show()
        } catch (_: Exception) {}
        try { onCancel() } catch (_: Exception) {}
    }
}
