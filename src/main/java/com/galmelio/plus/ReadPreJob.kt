package com.galmelio.plus

import kotlinx.coroutines.Deferred

/** Awaits preJob. */
suspend fun readPreJob(preJob: Deferred<LoadResult>): LoadResult =
    preJob.await()
