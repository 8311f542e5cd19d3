/*
 * Loads the store's current result for the clear-draft acknowledgement.
 */
package com.galmelio.plus

@Suppress("RedundantSuspendModifier")
private suspend fun HookPolicyStore.clearPolicyDraftAckJob(): LoadResult =
    loadResult()
