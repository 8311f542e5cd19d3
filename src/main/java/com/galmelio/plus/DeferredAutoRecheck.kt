/*
 * Defers a recheck of a transaction, handing autoRecheckTx the version and epoch captured when
 * this object was built.
 */
package com.galmelio.plus

import com.galmelio.plus.DualViewModel.PolicyTx

internal class DeferredAutoRecheck(
    private val model: DualViewModel,
    private val tx: PolicyTx,
    private val attachedVersion: Long,
    private val attachedEpoch: Long
) {
    suspend operator fun invoke() {
        model.autoRecheckTx(tx, attachedVersion, attachedEpoch)
    }
}
