/*
 * Runs a policy load from the store and returns its LoadResult.
 */
package com.galmelio.plus

internal class PolicyDraftPreJob(
    private val store: HookPolicyStore
) {
    suspend operator fun invoke(): LoadResult {
        return store.loadResult()
    }
}
