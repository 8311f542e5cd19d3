/*
 * Suspends until the deferred load completes, then returns its result or rethrows its failure.
 */
package com.galmelio.plus

import kotlinx.coroutines.Deferred

internal class BoundedReconcileAwait(
    private val deferred: Deferred<LoadResult>
) {
    suspend operator fun invoke(): LoadResult {
        return deferred.await()
    }
}
