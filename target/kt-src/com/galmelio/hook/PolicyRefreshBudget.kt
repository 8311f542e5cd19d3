/*
 * Bounds how long a policy refresh can block on a reader by running the reader on another executor
 * and waiting with a timeout. readBoundedValue does the work: it submits, waits with a timed get,
 * and cancels on a miss. readBoundedOrThrow narrows it to scope sets, and readBounded also turns
 * refused submits into null. newPolicyRefreshExecutor builds the matching executor: it has one
 * worker and no queue, so a second concurrent read is refused rather than left waiting.
 */
package com.galmelio.hook

import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Bounded reads for the policy refresh, so a stuck reader cannot stall the caller past its budget.
 */
object PolicyRefreshBudget {
    /** Default time a bounded read may wait for its reader. */
    const val DEFAULT_STALL_BUDGET_MS: Long = 50L

    const val MAX_CONSECUTIVE_TIMEOUTS: Int = 3

    const val STUCK_OPEN_MS: Long = 30_000L

    const val HALF_OPEN_INITIAL_MS: Long = 30_000L
    const val HALF_OPEN_MAX_MS: Long = 300_000L

    const val DROP_LOG_THROTTLE_MS: Long = 5_000L

    /**
     * Runs [reader] on [executor] and waits up to [timeoutMs].
     * Returns null for a non-positive timeout, a timeout, a failing reader or an interrupt of the caller
     * (the task is cancelled and the interrupt flag restored). Throws [PolicyRefreshContentionException]
     * when the executor refuses the task.
     */
    fun <T> readBoundedValue(
        reader: () -> T,
        timeoutMs: Long,
        executor: ExecutorService
    ): T? {
        // A non-positive timeout returns before submitting, so the reader never runs.
        if (timeoutMs <= 0L) return null
        val future: Future<T> = try {
            executor.submit(Callable { reader() })
        } catch (throwable: Throwable) {
            // Refused by the executor (e.g. its single worker is busy): report contention.
            if (throwable is InterruptedException) runCatching { Thread.currentThread().interrupt() }
            // Any throwable from submit, including the RejectedExecutionException from
            // AbortPolicy, becomes this exception; the original is not attached.
            throw PolicyRefreshContentionException("submit-rejected")
        }
        return try {
            // With timeoutMs=50, a reader that takes 200ms times out and gives null. A reader that
            // throws surfaces as ExecutionException and also gives null.
            future.get(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (timeout: TimeoutException) {
            // cancel(true) interrupts the worker. A reader that ignores the interrupt keeps the
            // single worker busy, and later submits are refused until it finishes.
            runCatching { future.cancel(true) }
            null
        } catch (throwable: Throwable) {
            runCatching { future.cancel(true) }
            if (throwable is InterruptedException) runCatching { Thread.currentThread().interrupt() }
            null
        }
    }

    /**
     * Fixes the result type to Set<String> and defaults to the 50ms budget;
     * PolicyRefreshContentionException still reaches the caller.
     */
    fun readBoundedOrThrow(
        reader: () -> Set<String>,
        timeoutMs: Long = DEFAULT_STALL_BUDGET_MS,
        executor: ExecutorService
    ): Set<String>? = readBoundedValue(reader, timeoutMs, executor)

    /** Like [readBoundedOrThrow], but a refused submit is also a miss (null). */
    fun readBounded(
        reader: () -> Set<String>,
        timeoutMs: Long = DEFAULT_STALL_BUDGET_MS,
        executor: ExecutorService
    ): Set<String>? =
        try {
            readBoundedOrThrow(reader, timeoutMs, executor)
        } catch (_: PolicyRefreshContentionException) {
            // From here, callers cannot tell contention apart from a timeout or a failing reader.
            null
        }

    /**
     * Single daemon worker without a queue: while it is busy, further submits are rejected.
     * The idle worker is reclaimed after 60s.
     */
    fun newPolicyRefreshExecutor(threadName: String = "GalmeLio-policy-refresh"): ThreadPoolExecutor =
        ThreadPoolExecutor(
            0,
            1,
            60L,
            TimeUnit.SECONDS,
            SynchronousQueue(),
            ThreadFactory { runnable -> Thread(runnable, threadName).apply { isDaemon = true } },
            ThreadPoolExecutor.AbortPolicy()
        )
}
