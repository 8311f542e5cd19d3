/*
 * Suspends until the deferred load result completes, then returns it.
 */
package com.galmelio.plus

import kotlinx.coroutines.Deferred

@Suppress("RedundantSuspendModifier")
private suspend fun Deferred<LoadResult>.clearPolicyDraftAckRead(): LoadResult =
    await()
