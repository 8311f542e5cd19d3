package com.galmelio.plus

import kotlinx.coroutines.Deferred

/** Awaits the repair outcome. */
suspend fun awaitRepairOk(deferred: Deferred<Boolean>): Boolean = deferred.await()
