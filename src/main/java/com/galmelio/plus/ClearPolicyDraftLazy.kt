/*
 * Same rule as clearPolicyDraftDeferred: with the fence set and no known draft, the store is
 * untouched, false is recorded and returned.
 */
package com.galmelio.plus

@Suppress("RedundantSuspendModifier")
internal suspend fun clearPolicyDraftLazy(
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
