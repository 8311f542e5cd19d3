/*
 * Loads the policy result straight from the store on each call.
 */
package com.galmelio.plus

internal class BoundedReconcileDirectLoad(
    private val store: HookPolicyStore
) {
    suspend operator fun invoke(): LoadResult {
        return store.loadResult()
    }
}
