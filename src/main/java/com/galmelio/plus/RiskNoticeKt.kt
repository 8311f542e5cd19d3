/*
 * Keeps a one-time risk acknowledgement in SharedPreferences and shows the risk text either as a
 * plain dialog or as a gate. shouldShowRiskGate decides from the stored flag whether the gate is
 * needed. showRiskAckGate then stores the flag on the positive button before running the caller's
 * continuation. Both dialogs use the same title and message resources.
 */
@file:JvmName("RiskNoticeKt")

package com.galmelio.plus

import android.app.Activity
import android.app.AlertDialog
import android.content.SharedPreferences

/**
 * 关键风险告知 SharedPreferences 键。
 */
const val RISK_ACK_PREFS_NAME = "dual_policy_risk_disclosure"

const val RISK_ACK_KEY = "acknowledged"

fun SharedPreferences.riskAckStore(): RiskAckStore = object : RiskAckStore {
    // A read error counts as not acknowledged, so the gate shows again instead of being skipped.
    override fun isAcknowledged(): Boolean = try {
        getBoolean(RISK_ACK_KEY, false)
    } catch (_: Throwable) {
        false
    }

    override fun markAcknowledged() {
        try {
            // commit writes synchronously. A dropped failure leaves the flag false, so the gate
            // appears again next time.
            edit().putBoolean(RISK_ACK_KEY, true).commit()
        } catch (_: Throwable) {
        }
    }
}

/**
 * 仅展示风险正文，不打开二次确认 UI。
 *
 * positive 按钮只承担关闭语义。Activity 已 finishing / destroyed 或 show() 抛错时静默跳过。
 */
fun showRiskDetailsDialog(activity: Activity) {
    if (activity.isFinishing || activity.isDestroyed) return
    try {
        AlertDialog.Builder(activity)
            .setTitle(R.string.risk_details_title)
            .setMessage(R.string.risk_details_full)
            .setPositiveButton(R.string.dialog_close, null)
            .setCancelable(true)
            .show()
    } catch (_: Exception) {
    }
}

/**
 * 风险确认 Dialog。
 *
 * positive 点击走 [RiskAckStore.markAcknowledged] 持久化后调 onContinue。
 * Activity finishing/destroyed 或 show() 抛错时跳过，不调用 onContinue。
 */
fun showRiskAckGate(activity: Activity, store: RiskAckStore, onContinue: () -> Unit) {
    if (activity.isFinishing || activity.isDestroyed) return
    try {
        AlertDialog.Builder(activity)
            .setTitle(R.string.risk_details_title)
            .setMessage(R.string.risk_details_full)
            .setPositiveButton(R.string.risk_ack_positive) { _, _ ->
                store.markAcknowledged()
                // Runs only after markAcknowledged returns. Cancel, back or an outside tap just
                // dismisses the dialog without calling it.
                onContinue()
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .setCancelable(true)
            .show()
    } catch (_: Exception) {
    }
}

/**
 * 风险告知拦截判定。已签收不再弹；未签收一律要弹。
 */
fun shouldShowRiskGate(acknowledged: Boolean): Boolean = !acknowledged
