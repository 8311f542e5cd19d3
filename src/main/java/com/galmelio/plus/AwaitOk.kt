/*
 * Suspends for the deferred Boolean, rethrowing any failure it completed with.
 */
package com.galmelio.plus

import kotlinx.coroutines.Deferred

suspend fun awaitOk(deferred: Deferred<Boolean>): Boolean = deferred.await()
