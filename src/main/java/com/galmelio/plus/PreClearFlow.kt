/*
 * The pre-clear steps behind the clear-policy warning: before a policy whose apps still have
 * clones is cleared, the user may uninstall those clones as root first (then the profile is
 * probed again and the result shown) or continue after the target and clone set are checked
 * again. Every step re-verifies the captured dual target before it acts.
 */
package com.galmelio.plus

import android.app.AlertDialog
import android.content.DialogInterface
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.galmelio.core.PmOutputParser
import com.galmelio.core.VerifiedTarget
import kotlinx.coroutines.launch

fun preClearLog(msg: String, e: Throwable? = null) {
    Log.w("PreClear", msg, e)
}

/** The view model of a host screen, for the live and freshly verified dual target. */
private fun ComponentActivity.dualViewModel(): DualViewModel? =
    (this as? MainActivity)?.vm ?: (this as? PolicyActivity)?.vm

private fun ComponentActivity.liveTarget(): PreClearDualTarget? = dualViewModel()?.state?.value?.let(::resolvePreClearDualTarget)

private suspend fun ComponentActivity.freshTarget(): VerifiedTarget? = runCatching { dualViewModel()?.fetchFreshVerifiedTarget() }.getOrNull()

private fun PreClearDualTarget.matches(fresh: VerifiedTarget): Boolean =
    fresh.userId == userId && (serial == null || fresh.serial == serial)

/**
 * ProceedOk only while the live and the freshly verified target are the captured one and a new
 * probe finds exactly the captured clones.
 */
suspend fun revalidatePreClearContinue(
    target: PreClearDualTarget,
    installed: Set<String>,
    resolveLiveTarget: () -> PreClearDualTarget?,
    fetchFreshVerifiedTarget: suspend () -> VerifiedTarget?,
    reprobe: suspend () -> DualProbeResult,
): PreClearContinueOutcome {
    if (resolveLiveTarget() != target) return PreClearContinueOutcome.TargetChanged
    val fresh = fetchFreshVerifiedTarget() ?: return PreClearContinueOutcome.CannotDetermine
    if (!target.matches(fresh)) return PreClearContinueOutcome.TargetChanged
    return reprobe().membershipOutcome(installed)
}

/** ProceedOk when the probe finds exactly the [captured] clones; a failed probe cannot decide. */
fun DualProbeResult.membershipOutcome(captured: Set<String>): PreClearContinueOutcome = when (this) {
    is DualProbeResult.Failed -> PreClearContinueOutcome.CannotDetermine
    is DualProbeResult.Ok ->
        if (installed.toSet() == captured) PreClearContinueOutcome.ProceedOk
        else PreClearContinueOutcome.CloneMembershipChanged
}

/** Runs [uninstall] only while the captured target still stands; returns its user id, or null. */
suspend fun rootUninstallIfTargetStillValid(
    installed: List<String>,
    capturedTarget: PreClearDualTarget,
    resolveLiveTarget: () -> PreClearDualTarget?,
    fetchFreshVerifiedTarget: suspend () -> VerifiedTarget?,
    uninstall: suspend (List<String>, Int) -> Unit,
): Int? {
    if (resolveLiveTarget() != capturedTarget) return null
    val fresh = fetchFreshVerifiedTarget() ?: return null
    if (!capturedTarget.matches(fresh)) return null
    uninstall(installed, fresh.userId)
    return fresh.userId
}

/** Uninstalls each clone from the dual user as root; failures show in the probe that follows. */
suspend fun uninstallDualApps(pkgs: List<String>, uid: Int) {
    val su = SuCmdGateway()
    for (pkg in pkgs) {
        val r = su.run(PmOutputParser.buildUninstall(pkg, uid))
        if (!PmOutputParser.isSuccess(r.out + "\n" + r.err, r.exit)) preClearLog("root-uninstall failed exit=" + r.exit)
    }
}

fun decideUninstallVerifyResult(probe: DualProbeResult): UninstallVerifyOutcome = when (probe) {
    is DualProbeResult.Failed -> UninstallVerifyOutcome.ProbeFailed(probe.reason)
    is DualProbeResult.Ok ->
        if (probe.installed.isEmpty()) UninstallVerifyOutcome.VerifiedEmpty else UninstallVerifyOutcome.Residual(probe.installed)
}

/** Shows what the uninstall left; only a verified-empty profile offers the plain proceed. */
fun showUninstallVerifyDialog(
    host: ComponentActivity,
    outcome: UninstallVerifyOutcome,
    onVerified: () -> Unit,
    onForceProceed: () -> Unit,
    onCancel: () -> Unit,
    handles: DestructiveHandleSlots<AlertDialog>,
) {
    val builder = AlertDialog.Builder(host).setTitle(R.string.pre_clear_uninstall_verify_title)
        .setNegativeButton(R.string.pre_clear_cancel) { _, _ -> onCancel() }
    when (outcome) {
        UninstallVerifyOutcome.VerifiedEmpty -> builder.setMessage(R.string.pre_clear_uninstall_verify_success)
            .setPositiveButton(R.string.pre_clear_verify_proceed) { _, _ -> onVerified() }
        is UninstallVerifyOutcome.Residual -> builder.setMessage(host.getString(R.string.pre_clear_uninstall_verify_residual, outcome.remaining.joinToString("\n")))
            .setPositiveButton(R.string.pre_clear_force_proceed) { _, _ -> onForceProceed() }
        is UninstallVerifyOutcome.ProbeFailed -> builder.setMessage(R.string.pre_clear_uninstall_verify_failed)
            .setPositiveButton(R.string.pre_clear_force_proceed) { _, _ -> onForceProceed() }
    }
    handles.uninstallVerify = builder.show()
}

/**
 * The warning's root-uninstall button: asks once more, then uninstalls the [installed] clones of
 * [target] and shows the verification; [selected] is what [onConfirm] receives.
 */
fun handlePreClearUninstallClick(
    slots: DestructiveHandleSlots<AlertDialog>,
    activity: ComponentActivity,
    installed: List<String>,
    selected: List<String>,
    onCancel: () -> Unit,
    extras: List<String>,
    target: PreClearDualTarget,
    onRootVerified: () -> Unit,
    onConfirm: (Any?) -> Unit,
    onProceed: () -> Unit,
    onFinish: () -> Unit,
    di: DialogInterface,
    i: Int,
) {
    di.dismiss()
    slots.preClearWarning = null
    slots.rootConfirm = AlertDialog.Builder(activity)
        .setTitle(R.string.pre_clear_root_uninstall)
        .setMessage(activity.getString(R.string.pre_clear_root_uninstall_confirm, (installed + extras).joinToString("\n")))
        .setPositiveButton(R.string.pre_clear_root_uninstall) { _, _ ->
            onConfirm(selected)
            activity.lifecycleScope.launch {
                preClearUninstallCheck(installed, target, { activity.liveTarget() }, { activity.freshTarget() }, activity, onCancel, slots, onRootVerified, onProceed)
                onFinish()
            }
        }
        .setNegativeButton(R.string.pre_clear_cancel) { _, _ -> onCancel() }
        .show()
}

/** The warning's continue button: re-checks target and clones, then [onConfirm] clears. */
fun handlePreClearContinueClick(
    activity: ComponentActivity,
    target: PreClearDualTarget,
    installed: Set<String>,
    onCancel: () -> Unit,
    onSelect: (Any?) -> Unit,
    onDismiss: (Any?) -> Unit,
    onConfirm: () -> Unit,
    onFinish: () -> Unit,
    di: DialogInterface,
    i: Int,
) {
    onSelect(i)
    di.dismiss()
    onDismiss(di)
    activity.lifecycleScope.launch {
        preClearContinueCheck(
            target, installed, { activity.liveTarget() }, { activity.freshTarget() },
            { probeDualApps(installed, target.userId) }, activity, onCancel, onConfirm,
        )
        onFinish()
    }
}
