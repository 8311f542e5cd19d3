/*
 * Awaits the deferred clear, returning whether the store clear succeeded.
 */
package com.galmelio.plus

import kotlinx.coroutines.Deferred

@Suppress("RedundantSuspendModifier")
private suspend fun Deferred<Boolean>.clearPolicyDraftOk(): Boolean =
    await()
