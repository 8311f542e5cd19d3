package com.galmelio.plus

import kotlinx.coroutines.Deferred

/** Awaits finalJob. */
suspend fun readFinalJob(finalJob: Deferred<LoadResult>): LoadResult =
    finalJob.await()
