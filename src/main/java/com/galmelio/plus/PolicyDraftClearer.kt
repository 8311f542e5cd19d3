/*
 * Clears the coordinator's active transaction only while it is still txClear, so a newer
 * transaction is left in place.
 */
package com.galmelio.plus

import com.galmelio.plus.DualViewModel.PolicyTx

internal class PolicyDraftClearer(
    private val coordinator: PolicyTxCoordinator,
    private val txClear: PolicyTx
) {
    suspend operator fun invoke() {
        // Any exception from the read or the write is swallowed, so clearing never fails the
        // caller.
        try {
            coordinator.activeTx.compareAndSet(txClear, null)
        } catch (e: Exception) {}
    }
}
