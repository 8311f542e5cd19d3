/*
 * Runs blocking calls that produce a CmdResult on a bounded daemon thread pool, letting a
 * coroutine wait for them while capping both concurrency and wall-clock time. A caller takes a
 * semaphore permit, wraps the block in a Runnable that completes a CompletableFuture, submits it
 * and suspends on that future. On timeout, cancellation or rejection, the future is cancelled and
 * any still-queued Runnable is removed from the executor. The two atomic references carry the
 * future and Runnable out of the timeout scope to that cleanup.
 */
package com.galmelio.plus

import com.galmelio.core.CmdResult
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Semaphore

// Pool size of the transact executors and number of concurrent transact permits.
const val TRANSACT_MAX_THREADS = 4

/**
 * Shared by both thread factories, so thread numbers keep rising across the global and the
 * isolated pools.
 */
private val transactThreadSeq = AtomicLong()

// Daemon worker threads, so a stuck transact can't block JVM exit; idle core threads time out.
val transactExecutor = ThreadPoolExecutor(
    TRANSACT_MAX_THREADS, TRANSACT_MAX_THREADS, 60L, TimeUnit.SECONDS,
    LinkedBlockingQueue(),
    { r -> Thread(r, "shizuku-transact-${transactThreadSeq.incrementAndGet()}").apply { isDaemon = true } },
).apply { allowCoreThreadTimeOut(true) }

/**
 * A permit is released as soon as its caller stops waiting, even if that caller's block is still
 * running.
 */
val transactPermits = Semaphore(TRANSACT_MAX_THREADS)

// A separate executor shaped like `transactExecutor`, for callers that must not share the
// global pool used by `awaitBounded`'s default overload.
fun newIsolatedTransactExecutor(): ThreadPoolExecutor =
    ThreadPoolExecutor(
        TRANSACT_MAX_THREADS, TRANSACT_MAX_THREADS, 60L, TimeUnit.SECONDS,
        LinkedBlockingQueue(),
        { r -> Thread(r, "shizuku-awaittest-${transactThreadSeq.incrementAndGet()}").apply { isDaemon = true } },
    ).apply { allowCoreThreadTimeOut(true) }

/** Runs [block] on the Shizuku transact executor with a hard wall-clock ceiling of [timeoutMs].
 *  Returns null on timeout. */
suspend fun awaitBounded(timeoutMs: Long, block: () -> CmdResult): CmdResult? =
    awaitBounded(timeoutMs, transactExecutor, transactPermits, block)

/** Runs [block] on [executor] while holding one of [permits], waiting at most [timeoutMs].
 *  Returns null on timeout; on timeout or cancellation the pending work is withdrawn
 *  on a best-effort basis. */
suspend fun awaitBounded(
    timeoutMs: Long,
    executor: ThreadPoolExecutor,
    permits: Semaphore,
    block: () -> CmdResult,
): CmdResult? {
    // Declared outside the timeout scope so the cleanup after it can reach them; both stay null if
    // time runs out during acquire, which makes cleanup a no-op.
    val future = AtomicReference<CompletableFuture<CmdResult>?>(null)
    val runner = AtomicReference<Runnable?>(null)
    // "Timed out" means the caller stopped waiting; the runner may still be running or queued,
    // so cancellation stays opportunistic.
    return try {
        // The ceiling covers waiting for a permit too: with timeoutMs 500 and 400 ms spent in
        // acquire, the block gets about 100 ms.
        withTimeoutOrNull(timeoutMs) {
            permits.acquire()
            try {
                val f = CompletableFuture<CmdResult>()
                // Re-checks [f] before the Runnable starts: a task still queued when the wait was
                // abandoned no longer runs its block() at all.
                val r = Runnable {
                    // The future is already done when cleanup cancelled it before this worker
                    // picked the task up.
                    if (f.isDone) return@Runnable
                    try {
                        // complete() on a cancelled future does nothing, so a late result is
                        // dropped.
                        f.complete(block())
                    } catch (t: Throwable) {
                        f.completeExceptionally(t)
                    } finally {
                        Thread.interrupted() // clear a stray interrupt left by a cancelled wait
                    }
                }
                // Set before execute() so that a cancellation racing the submit still finds both.
                future.set(f); runner.set(r)
                try {
                    executor.execute(r)
                } catch (t: RuntimeException) {
                    // execute() rejected the task: cancel the future and let the release path
                    // below still free the Semaphore permit.
                    f.cancel(true)
                    throw t
                }
                try {
                    // Cancellation can reach cleanup both here and through the catch below;
                    // repeating it is harmless, since cancel on a done future and remove of an
                    // absent task change nothing.
                    awaitFuture(f) { cancelPending(future, runner, executor) }
                } catch (e: CancellationException) {
                    // The wait was cancelled (timeout or caller cancellation): withdraw the
                    // pending work before propagating.
                    cancelPending(future, runner, executor)
                    throw e
                }
            } finally {
                // Always released once the Semaphore was acquired.
                permits.release()
            }
        }.also {
            // A null result means the timeout fired.
            if (it == null) cancelPending(future, runner, executor)
        }
    } catch (e: CancellationException) {
        // The caller coroutine itself was cancelled. Rethrow so structured concurrency still
        // propagates — after withdrawing any queued transact work created on its behalf.
        cancelPending(future, runner, executor)
        throw e
    }
}

/** Best-effort withdrawal of a transact that a caller gave up waiting for.
 *
 *  `Future.cancel(true)` marks the future cancelled and interrupts the task if it is running;
 *  `executor.remove(r)` only withdraws work that hasn't started yet. A block that is already
 *  running may keep running. */
private fun cancelPending(
    future: AtomicReference<CompletableFuture<CmdResult>?>,
    runner: AtomicReference<Runnable?>,
    executor: ThreadPoolExecutor,
) {
    // Cancel before removing, so a task that starts in between returns early at its isDone check.
    future.get()?.cancel(true)
    runner.get()?.let { executor.remove(it) }
}

/**
 * Unwraps CompletionException so callers see the block's own exception.
 */
private suspend fun <T> awaitFuture(f: CompletableFuture<T>, onCancel: () -> Unit): T =
    suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation { onCancel() }
        f.whenComplete { v, e ->
            if (e == null) cont.resume(v)
            else cont.resumeWithException((e as? CompletionException)?.cause ?: e)
        }
    }
