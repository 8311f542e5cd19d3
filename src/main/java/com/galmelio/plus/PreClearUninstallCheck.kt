/*
 * Runs the root uninstall step of pre-clear, then reports what remains.
 * rootUninstallIfTargetStillValid is given uninstallDualApps as its action, and a null result or
 * an exception stops the flow with a toast and onCancel. Otherwise the apps are probed again, the
 * probe becomes an UninstallVerifyOutcome, and that outcome is logged and shown in the
 * verification dialog.
 */
package com.galmelio.plus

import android.app.AlertDialog
import android.widget.Toast
import androidx.activity.ComponentActivity
import com.galmelio.core.VerifiedTarget
import java.util.concurrent.CancellationException

/**
 * Uninstalls the dual apps as root only while the captured target is still valid,
 * then re-probes and shows the verification dialog.
 */
suspend fun preClearUninstallCheck(
    installed: List<String>,
    capturedTarget: PreClearDualTarget,
    resolveLiveTarget: () -> PreClearDualTarget?,
    fetchFreshVerifiedTarget: suspend () -> VerifiedTarget?,
    host: ComponentActivity,
    onCancel: () -> Unit,
    dialogHandles: DestructiveHandleSlots<AlertDialog>,
    onRootVerified: () -> Unit,
    onProceed: () -> Unit
) {
    // CancellationException is rethrown so coroutine cancellation still propagates. Any other
    // exception is logged and treated like an invalid target (null).
    val effTarget = try {
        rootUninstallIfTargetStillValid(
            installed,
            capturedTarget,
            resolveLiveTarget,
            fetchFreshVerifiedTarget,
            { pkgs, uid -> uninstallDualApps(pkgs, uid) }
        )
    } catch (e: CancellationException) { throw e } catch (e: Exception) {
        preClearLog("root-uninstall fresh target check failed", e); null
    }
    if (effTarget == null) {
        preClearLog("root-uninstall aborted: verified target no longer valid")
        // The toast and onCancel are each wrapped on their own, so a failure in one cannot skip
        // the other or the return.
        try { Toast.makeText(host, R.string.pre_clear_target_changed, Toast.LENGTH_LONG).show() } catch (_: Exception) {}
        try { onCancel() } catch (_: Exception) {}
        return
    }
    val probe = try {
        probeDualApps(installed, effTarget)
    } catch (e: CancellationException) { throw e } catch (e: Exception) {
        preClearLog("post-uninstall re-probe failed", e)
        // A failed re-probe becomes DualProbeResult.Failed. It carries the exception message, or
        // the class name when there is none, cut to 200 characters.
        DualProbeResult.Failed("exec-failed: " + (e.message ?: e.javaClass.simpleName).take(200))
    }
    // This is checked after the suspending calls. If the activity is finishing or destroyed, no
    // dialog is shown and the flow cancels.
    if (host.isFinishing || host.isDestroyed) {
        try { onCancel() } catch (_: Exception) {}
        return
    }
    val verifyOutcome = decideUninstallVerifyResult(probe)
    when (verifyOutcome) {
        is UninstallVerifyOutcome.VerifiedEmpty -> preClearLog("post-uninstall re-probe verified empty")
        is UninstallVerifyOutcome.Residual -> preClearLog("post-uninstall re-probe residual: " + verifyOutcome.remaining.size)
        is UninstallVerifyOutcome.ProbeFailed -> preClearLog("post-uninstall re-probe failed: status=failed expected=" + installed.size)
    }
    try {
        // The first two callbacks both call onRootVerified and then onProceed. The third calls
        // onCancel.
        showUninstallVerifyDialog(
            host, verifyOutcome,
            { onRootVerified(); onProceed() },
            { onRootVerified(); onProceed() },
            { onCancel() },
            dialogHandles
        )
    } catch (e: CancellationException) { throw e } catch (e: Exception) {
        // If showing the dialog throws, the flow falls back to onCancel.
        preClearLog("uninstall verify dialog failed", e)
        try { onCancel() } catch (_: Exception) {}
    }
}
