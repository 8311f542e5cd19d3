/*
 * Pairs with CommitLockBlock: it builds one for the same coordinator and transaction and awaits it
 * inside withCommitLock.
 */
package com.galmelio.plus

// Runs the active-transaction release under the coordinator's commit lock.
class CommitLockCall internal constructor(
    private val coordinator: PolicyTxCoordinator,
    private val tx: DualViewModel.PolicyTx,
) {
    suspend operator fun invoke() {
        coordinator.withCommitLock { CommitLockBlock(coordinator, tx).invoke() }
    }
}
