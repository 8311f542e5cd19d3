/*
 * Pairs with CommitLockBlock: it builds one for the same coordinator and transaction and awaits it
 * inside withCommitLock.
 */
package com.galmelio.plus

// Runs the active-transaction release under the coordinator's commit lock.
class CommitLockCall internal constructor(
    private val h1Coord: PolicyTxCoordinator,
    private val tx: DualViewModel.PolicyTx,
) {
    suspend operator fun invoke() {
        h1Coord.withCommitLock { CommitLockBlock(h1Coord, tx).invoke() }
    }
}
