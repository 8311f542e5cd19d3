/*
 * Tracks the policy confirm dialog's UI state across pending writes, which are told apart by
 * generation. Acknowledgement and expansion each remember the generation they were set under, and
 * onDialogShown clears them when the reset checks report a change. A dismissal made while
 * reconciling suppresses the dialog for that same generation until clearDismissIfNotReconciling
 * sees reconciling end. Bundle and map round-trips keep only expansion and the dismissal
 * generation, and acknowledgement and the shown snapshot always restart empty.
 */
package com.galmelio.plus

import android.os.Bundle

/**
 * 策略确认对话框 UI 状态。
 */
internal class PolicyConfirmDialogState {
    var acknowledged: Boolean = false
    /**
     * onAckChanged keeps ackGeneration non-null exactly while acknowledged is true, and every
     * reset clears both together.
     */
    var ackGeneration: Long? = null
    var expanded: Boolean = false
    var expandedGeneration: Long? = null

    // 本地关闭标记：记录 reconciling 期间用户关闭对话框时的 generation。
    var dismissedForReconcilingGen: Long? = null

    // 最近一次展示的 pending 与 saving 状态
    var shownPending: PendingPolicyWrite? = null
    var shownSaving: Boolean = false

    // ── onDialogShown：对话框展示时，generation 变化则重置勾选 / 展开状态 ──
    fun onDialogShown(pending: PendingPolicyWrite, saving: Boolean) {
        if (policyAckShouldReset(ackGeneration, pending.generation)) {
            acknowledged = false
            ackGeneration = null
        }
        if (policyWriteExpandedShouldReset(expandedGeneration, pending.generation)) {
            expanded = false
            expandedGeneration = null
        }
        // The snapshot is written after the resets, so it reflects the pending write just shown.
        shownPending = pending
        shownSaving = saving
    }

    // ── onPendingCleared：pending 清除时，全部状态清空 ──
    fun onPendingCleared() {
        acknowledged = false
        ackGeneration = null
        expanded = false
        expandedGeneration = null
        dismissedForReconcilingGen = null
        shownPending = null
        shownSaving = false
    }

    // ── onAckChanged：勾选时记录当前 generation，取消时清空 ──
    fun onAckChanged(checked: Boolean, pendingGeneration: Long) {
        acknowledged = checked
        ackGeneration = if (checked) pendingGeneration else null
    }

    // ── onExpandedChanged：展开时记录当前 generation，收起时清空 ──
    fun onExpandedChanged(newExpanded: Boolean, pendingGeneration: Long) {
        expanded = newExpanded
        expandedGeneration = if (newExpanded) pendingGeneration else null
    }

    // ── onLocalDismissForReconciling：reconciling 期间本地关闭 ──
    // 记录关闭时的 generation，并清空展示快照。
    fun onLocalDismissForReconciling(pending: PendingPolicyWrite) {
        // Example: after a dismissal at generation 5 while reconciling,
        // shouldSuppressForReconciling returns true for generation 5, and false for generation 6
        // or once reconciling is false.
        dismissedForReconcilingGen = pending.generation
        shownPending = null
        shownSaving = false
    }

    // reconciling=false 时清空 dismissedForReconcilingGen
    fun clearDismissIfNotReconciling(reconciling: Boolean) {
        if (!reconciling) {
            dismissedForReconcilingGen = null
        }
    }

    // reconciling=true 且本地已 dismiss 同 gen → 不显示 dialog。
    fun shouldSuppressForReconciling(pending: PendingPolicyWrite, reconciling: Boolean): Boolean =
        reconciling && dismissedForReconcilingGen == pending.generation

    /**
     * Only the snapshot changes; acknowledgement and expansion keep their generations.
     */
    fun onSavingFlip(savingNow: Boolean) {
        shownSaving = savingNow
    }

    // ── saveToBundle：只保存展开状态与 generation 标记 ──
    fun saveToBundle(out: Bundle) {
        out.putBoolean(KEY_EXPANDED, expanded)
        // Null generations are left out, so restoreFromBundle's containsKey check reads them back
        // as null instead of getLong's default of 0.
        expandedGeneration?.let { out.putLong(KEY_EXPANDED_GEN, it) }
        dismissedForReconcilingGen?.let { out.putLong(KEY_DISMISSED_GEN, it) }
    }

    // ── restoreFromBundle：无保存状态时全部清空；勾选状态不恢复 ──
    fun restoreFromBundle(saved: Bundle?) {
        if (saved == null) {
            onPendingCleared()
            return
        }
        // Acknowledgement is never restored, so the user must check it again after recreation.
        acknowledged = false
        ackGeneration = null
        expanded = saved.getBoolean(KEY_EXPANDED, false)
        expandedGeneration = if (saved.containsKey(KEY_EXPANDED_GEN)) saved.getLong(KEY_EXPANDED_GEN) else null
        dismissedForReconcilingGen = if (saved.containsKey(KEY_DISMISSED_GEN)) saved.getLong(KEY_DISMISSED_GEN) else null
        // shownPending / shownSaving 不持久化
        shownPending = null
        shownSaving = false
    }

    // 与 saveToBundle 相同的键值，以 Map 形式导出
    fun toMap(): Map<String, Any?> = mapOf(
        KEY_EXPANDED to expanded,
        KEY_EXPANDED_GEN to expandedGeneration,
        KEY_DISMISSED_GEN to dismissedForReconcilingGen,
    )

    fun restoreFromMap(map: Map<String, Any?>) {
        acknowledged = false
        ackGeneration = null
        // Safe casts turn a missing or wrongly typed entry into false or null; a boxed Int
        // generation, for instance, becomes null.
        expanded = map[KEY_EXPANDED] as? Boolean ?: false
        expandedGeneration = map[KEY_EXPANDED_GEN] as? Long
        dismissedForReconcilingGen = map[KEY_DISMISSED_GEN] as? Long
        shownPending = null
        shownSaving = false
    }

    companion object {
        /**
         * The same keys name the entries in both the bundle and the map forms.
         */
        const val KEY_EXPANDED = "policyConfirm.expanded"
        const val KEY_EXPANDED_GEN = "policyConfirm.expandedGen"
        const val KEY_DISMISSED_GEN = "policyConfirm.dismissedGen"
    }
}

/** The acknowledgement belongs to an earlier pending write when its generation differs. */
internal fun policyAckShouldReset(ackGeneration: Long?, pendingGeneration: Long): Boolean =
    ackGeneration != pendingGeneration

/** The expanded list belongs to an earlier pending write when its generation differs. */
internal fun policyWriteExpandedShouldReset(expandedGeneration: Long?, pendingGeneration: Long): Boolean =
    expandedGeneration != pendingGeneration
