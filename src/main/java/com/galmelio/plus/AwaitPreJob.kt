/*
 * Suspends until the pre job finishes, rethrowing any failure it completed with.
 */
package com.galmelio.plus

import kotlinx.coroutines.Deferred

suspend fun awaitPreJob(preJob: Deferred<LoadResult>): LoadResult = preJob.await()
