package com.galmelio.plus

/** Awaits the coordinator-owned tx.deferred. */
suspend fun joinPolicyTxBounded(tx: DualViewModel.PolicyTx): Boolean =
    tx.deferred.await()
