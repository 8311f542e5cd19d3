/*
 * Awaits a load job started earlier and returns its LoadResult, rethrowing any failure.
 */
package com.galmelio.plus

import kotlinx.coroutines.Deferred

internal class PolicyDraftPreRead(
    private val preJob: Deferred<LoadResult>
) {
    suspend operator fun invoke(): LoadResult {
        return preJob.await()
    }
}
