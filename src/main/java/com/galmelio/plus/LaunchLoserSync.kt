/*
 * Handles a losing policy transaction by waiting for the coordinator's settled result, bounded by
 * the model's I/O timeout, and applying it, or by running the observer fallback when no result
 * comes back.
 */
package com.galmelio.plus

import java.util.concurrent.CancellationException

internal suspend fun launchLoserSync(
    coord: PolicyTxCoordinator,
    tx: DualViewModel.PolicyTx,
    model: DualViewModel
) {
    // Wait for the winning tx to settle; any failure falls back to observing.
    val cached = try {
        coord.awaitSettled(tx.txId, tx.key, model.policyIoTimeoutMs)
    } catch (ce: CancellationException) {
        throw ce      // cancellation must propagate
    } catch (_: Exception) {
        // Mapping errors to null sends them down the same fallback path as a null result from
        // awaitSettled.
        null
    }
    if (cached != null) {
        model.applyAuthoritativeSettled(tx, cached)
    } else {
        model.runObserverFallback(tx, coord)
    }
}
