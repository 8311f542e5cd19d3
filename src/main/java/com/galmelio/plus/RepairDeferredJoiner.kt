/*
 * Waits for the repair deferred to finish, ignoring its Boolean result and any failure.
 */
package com.galmelio.plus

import kotlinx.coroutines.Deferred

internal class RepairDeferredJoiner(
    private val deferred: Deferred<Boolean>
) {
    suspend operator fun invoke() {
        deferred.join()
    }
}
