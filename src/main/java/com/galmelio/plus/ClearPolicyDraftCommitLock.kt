/*
 * Runs the clear-draft commit action built for txClear while holding the coordinator's commit
 * lock.
 */
package com.galmelio.plus

private suspend fun DualViewModel.clearPolicyDraftCommitLock(
    coordinator: PolicyTxCoordinator,
    txClear: DualViewModel.PolicyTx,
) {
    coordinator.withCommitLock(clearPolicyDraftCommitAction(coordinator, txClear))
}
