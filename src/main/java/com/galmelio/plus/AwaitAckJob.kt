/*
 * Suspends until the ack job finishes, rethrowing any failure it completed with.
 */
package com.galmelio.plus

import kotlinx.coroutines.Deferred

suspend fun awaitAckJob(ackJob: Deferred<LoadResult>): LoadResult = ackJob.await()
