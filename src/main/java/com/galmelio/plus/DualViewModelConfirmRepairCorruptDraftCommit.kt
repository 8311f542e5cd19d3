/*
 * Under the commit lock, clears the coordinator's active transaction only if it is still this one,
 * ignoring any exception.
 */
package com.galmelio.plus

    private class DualViewModelConfirmRepairCorruptDraftCommit(private val coordinator: PolicyTxCoordinator, private val tx: DualViewModel.PolicyTx) {
  suspend operator fun invoke() {
        coordinator.withCommitLock {
            try { if (coordinator.activeTx.get() === tx) coordinator.activeTx.set(null) } catch (_: Exception) {}
        }
                }
}
