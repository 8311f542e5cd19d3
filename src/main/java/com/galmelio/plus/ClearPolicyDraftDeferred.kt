/*
 * Clears the store unless the commit fence demands a known draft and none is known, then records
 * the outcome for version repair.
 */
package com.galmelio.plus

@Suppress("RedundantSuspendModifier")
internal suspend fun clearPolicyDraftDeferred(
    knownCommitFence: Boolean,
    model: DualViewModel,
    store: HookPolicyStore,
): Boolean {
    val ok =
        if (knownCommitFence && !model._state.value.policyDraftKnown) {
            false
        } else {
            store.clear()
        }
    model.noteInvalidVersionRepairAfterCommit(store, ok)
    return ok
}
