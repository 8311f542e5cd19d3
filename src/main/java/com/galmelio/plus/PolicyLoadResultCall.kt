/*
 * Exposes the store's suspending loadResult call as a plain invocable object.
 */
package com.galmelio.plus

internal class PolicyLoadResultCall(private val store: HookPolicyStore) {
    suspend operator fun invoke(): LoadResult = call()
    private suspend fun call(): LoadResult {
        return store.loadResult()
    }
}
