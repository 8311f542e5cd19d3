/*
 * CommitLockCall runs this block inside the coordinator's commit lock.
 */
package com.galmelio.plus

// Clears the coordinator's active transaction if it is still ours.
class CommitLockBlock internal constructor(
    private val coordinator: PolicyTxCoordinator,
    private val tx: DualViewModel.PolicyTx,
) {
    suspend operator fun invoke() {
        // Identity comparison leaves any other transaction's claim in place; an exception from the
        // get or set is swallowed.
        try { if (coordinator.activeTx.get() === tx) coordinator.activeTx.set(null) } catch (e: Exception) {}
    }
}
