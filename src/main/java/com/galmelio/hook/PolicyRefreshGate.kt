/*
 * Runs a caller-supplied reader of a string set on a worker pool and waits at most a given number
 * of milliseconds for it, so a hung read becomes a null result or a typed exception.
 * readBoundedOrThrow chooses the path. With the circuit closed it takes the single outstanding
 * permit and calls doSubmitOrThrow. With it open it short-circuits until the half-open cooldown
 * has elapsed, then may probe through doProbeSubmitOrThrow, first letting tryRebuildStuckWorker
 * install a fresh pool if the worker looks busy. Both submit paths hand off through
 * submitHandoffRetry and report outcomes to onSuccess, onTimeout or onProbeFail, which move the
 * shared volatile and atomic state that invalidate resets.
 */
package com.galmelio.hook

import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.Semaphore
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.LockSupport

/**
 * Bounds policy refresh reads by running the reader on a dedicated worker pool with a fixed timeout,
 * so a hung reader cannot wedge the caller. Repeated timeouts open a circuit ("stuck open"); while
 * open, reads short-circuit and only occasional half-open probes (with exponential backoff) may run.
 * A worker that stays busy through a stuck episode may be replaced once per episode, subject to a
 * process-lifetime cap on abandoned workers.
 */
class PolicyRefreshGate(
    @Volatile private var executor: ExecutorService,
    private val nowMs: () -> Long = { System.nanoTime() / 1_000_000L },
    private val maxConsecutiveTimeouts: Int = PolicyRefreshBudget.MAX_CONSECUTIVE_TIMEOUTS,
    private val stuckOpenMs: Long = PolicyRefreshBudget.STUCK_OPEN_MS,
    private val halfOpenInitialMs: Long = PolicyRefreshBudget.HALF_OPEN_INITIAL_MS,
    private val halfOpenMaxMs: Long = PolicyRefreshBudget.HALF_OPEN_MAX_MS,
    private val log: (String) -> Unit = {},
    // Factory for replacement worker pools; receives the thread name to use.
    private val executorFactory: (String) -> ThreadPoolExecutor = { PolicyRefreshBudget.newPolicyRefreshExecutor(it) },
) {

    /**
     * Result of the bounded submit handoff. When the submit was accepted, [future] carries the
     * accepted handle and [remainingMs] is the recalculated (positive) get timeout. Otherwise
     * [future] is null, [remainingMs] is 0 and [failure] carries the cause, if any.
     * [submitSucceeded] records whether any submit was accepted during the handoff.
     */
    private data class HandoffResult(
        val future: Future<Set<String>?>?,
        val failure: Throwable?,
        val remainingMs: Long,
        val submitSucceeded: Boolean,
    )

    // Stays null until the first successful read, so the age rule in onTimeout cannot open the
    // circuit before any read has succeeded.
    @Volatile private var lastSuccessMs: Long? = null
    // Circuit-open flag. onTimeout and onProbeFail set it; onSuccess and invalidate clear it. It
    // is read without the permit and checked again after acquiring it.
    @Volatile private var stuckOpen = false

    // One permit, taken with tryAcquire and never waited on. At most one caller submits and waits
    // at a time; the others fail at once with a "guard" contention exception instead of queuing.
    private val outstanding = Semaphore(1)

    // Lock guarding rebuild so concurrent stuck-probes cannot rebuild twice.
    private val rebuildLock = Any()

    // Bumped on short-circuits, on rejected or failed submits and on timed-out or failed probes,
    // in some paths by more than one step for the same read.
    val droppedRefreshCount = AtomicLong(0L)
    val stuckShortCircuits = AtomicLong(0L)
    val consecutiveTimeouts = AtomicLong(0L)
    val halfOpenProbes = AtomicLong(0L)

    // Rebuilds in the current stuck episode; reset by invalidate().
    val workerRebuilds = AtomicLong(0L)

    // Cumulative count of workers abandoned by a rebuild; never reset. Capped at
    // MAX_PROCESS_ABANDONED_WORKER_REBUILDS, after which rebuilds are refused.
    val abandonedWorkerRebuilds = AtomicLong(0L)

    // Probes dropped because the worker was still busy during a stuck episode.
    val busyStuckDrops = AtomicLong(0L)

    // Rebuilds refused because the abandoned-worker cap was reached.
    internal val processCapDenials = AtomicLong(0L)

    // Replacements of shutdown pools; these abandon no live thread and consume no rebuild budget.
    private val deadPoolReclaims = AtomicLong(0L)

    // Exponent for halfOpenCooldownMs. It rises with each failed probe and is cleared by onSuccess
    // and invalidate.
    private val halfOpenFailures = AtomicLong(0L)
    // Start of the current cooldown in nowMs units. Long.MIN_VALUE means none is recorded, and
    // readBoundedOrThrow then never treats the circuit as eligible for a probe.
    private val lastStuckOpenMs = AtomicLong(Long.MIN_VALUE)
    // Time of the last emitted log line, shared by all callers of throttledLog.
    @Volatile private var lastDropLogMs: Long = Long.MIN_VALUE

    fun isStuck(): Boolean = stuckOpen

    /** Pending queue depth of the current worker executor, or -1 if not a ThreadPoolExecutor. */
    fun queueDepth(): Int = try {
        val ex = executor
        // Reading the queue is wrapped, so any exception also yields -1.
        if (ex is ThreadPoolExecutor) ex.queue.size else -1
    } catch (_: Throwable) { -1 }
    /** Active thread count of the current worker executor, or -1 if not a ThreadPoolExecutor. */
    fun activeCount(): Int = try {
        val ex = executor
        if (ex is ThreadPoolExecutor) ex.activeCount else -1
    } catch (_: Throwable) { -1 }
    /** Outstanding-permit (semaphore) availability — 0 means a submit is in flight. */
    fun outstandingPermitsAvailable(): Int = try { outstanding.availablePermits() } catch (_: Throwable) { -1 }

    // How long after a stuck episode a half-open probe may run. Exponential backoff: the initial
    // window doubles per consecutive half-open failure (at most 10 doublings), capped at halfOpenMaxMs.
    fun halfOpenCooldownMs(): Long {
        // With the defaults, 0 failures give 30000, 1 gives 60000, 2 give 120000, 3 give 240000,
        // and 4 or more give 300000 because the doubling is capped.
        val exp = halfOpenFailures.get().coerceAtLeast(0L).coerceAtMost(10L)
        var cd = halfOpenInitialMs.coerceAtLeast(0L)
        for (i in 0 until exp.toInt()) {
            // Stops doubling once the cap is reached, so the multiplication cannot overflow.
            if (cd >= halfOpenMaxMs) break
            cd = (cd * 2L).coerceAtMost(halfOpenMaxMs)
        }
        // Also caps an initial window above the maximum: with initial 500000 and max 300000 the
        // result is 300000.
        return cd.coerceAtMost(halfOpenMaxMs)
    }

    fun halfOpenFailureCount(): Long = halfOpenFailures.get()
    fun lastStuckOpenMs(): Long = lastStuckOpenMs.get()
    /** Test-only: the current (possibly rebuilt) worker executor the gate will dispatch to. */
    fun currentExecutorForTest(): ExecutorService = executor

    /**
     * True when the current worker executor has any active thread or is shutdown; in both cases a
     * fresh probe task cannot run promptly. Never throws.
     */
    private fun isExecutorBusy(): Boolean {
        return try {
            val ex = executor
            // Any executor that is not a ThreadPoolExecutor is reported as not busy.
            val tpe = ex as? ThreadPoolExecutor ?: return false
            tpe.isShutdown || tpe.activeCount > 0
        } catch (_: Throwable) {
            false
        }
    }

    /** Observable: how many stuck episodes abandoned the old worker and rebuilt a fresh one. */
    fun workerRebuildCount(): Long = workerRebuilds.get()
    /** Observable: cumulative abandoned-worker rebuilds (not reset on invalidate). */
    fun abandonedWorkerRebuildCount(): Long = abandonedWorkerRebuilds.get()
    /** Observable: probes dropped as busy-stuck contention. */
    fun busyStuckDropCount(): Long = busyStuckDrops.get()

    // Minimum time a stuck, busy worker must have been stuck before a rebuild may be attempted.
    private fun rebuildThresholdMs(cooldown: Long): Long =
        cooldown.tripleSaturated().coerceAtMost(halfOpenMaxMs).coerceAtLeast(0L)

    /**
     * Bounded worker recovery, invoked on a half-open probe while the current worker looks busy.
     * An idle live worker needs nothing; a shutdown pool is replaced without consuming rebuild
     * budget; a busy worker is replaced at most once per stuck episode and only while the
     * process-lifetime abandoned-worker cap allows it.
     * Returns true iff a probe may proceed; false otherwise (caller must not submit).
     */
    private fun tryRebuildStuckWorker(): Boolean = synchronized(rebuildLock) {
        // The lock lets only one probe decide and swap the executor at a time. Any unexpected
        // exception below turns into false, and the old pool is kept.
        try {
            // No rebuild is possible for other executor types, so the caller fails closed.
            val old = executor as? ThreadPoolExecutor ?: return false
            // An idle live pool needs no change; the probe may use it as it is.
            if (old.activeCount <= 0 && !old.isShutdown) return true
            if (old.activeCount <= 0 && old.isShutdown) {
                // Dead pool: it holds no live thread, so replacing it abandons nothing.
                val fresh = try {
                    // The name carries the next reclaim number, so each reclaimed pool gets a
                    // distinct thread name.
                    executorFactory("GalmeLio-policy-refresh-reclaimed-${deadPoolReclaims.get() + 1L}")
                } catch (_: Throwable) {
                    throttledLog("policy refresh executor factory failed; old pool retained; will retry on next eligible half-open probe")
                    return false
                }
                // A fresh pool that is already shut down could not run the probe, so it is shut
                // down and refused, and the old pool stays installed.
                if (fresh.isShutdown) {
                    try { fresh.shutdownNow() } catch (_: Throwable) {}
                    throttledLog("policy refresh executor factory returned an already-shutdown pool; reclaim refused")
                    return false
                }
                // Counted only after the fresh pool has passed the shutdown check.
                deadPoolReclaims.incrementAndGet()
                executor = fresh
                throttledLog(
                    "policy refresh dead (shutdown) worker pool replaced with a fresh pool (no rebuild budget consumed)",
                    force = true,
                )
                return true
            }
            // Reached for a pool with active threads, shut down or not. MAX_WORKER_REBUILDS is 1
            // and only invalidate resets workerRebuilds, so a second busy episode is refused
            // without calling the factory.
            if (workerRebuilds.get() >= MAX_WORKER_REBUILDS) return false
            // This cap survives invalidate, so the process abandons at most
            // MAX_PROCESS_ABANDONED_WORKER_REBUILDS busy pools over its life.
            return if (abandonedWorkerRebuilds.get() >= MAX_PROCESS_ABANDONED_WORKER_REBUILDS) {
                // Only the first few denials are logged.
                if (processCapDenials.incrementAndGet() <= 4L) {
                    throttledLog(
                        "policy refresh worker rebuild refused: process-lifetime " +
                            "abandoned-worker budget exhausted (${abandonedWorkerRebuilds.get()}/" +
                            "${MAX_PROCESS_ABANDONED_WORKER_REBUILDS})",
                        force = true,
                    )
                }
                false
            } else {
                // Computed before anything is installed so the thread name and the log both show
                // the rebuild number.
                val n = workerRebuilds.get() + 1L
                val fresh = try {
                    executorFactory("GalmeLio-policy-refresh-rebuilt-$n")
                } catch (_: Throwable) {
                    throttledLog("policy refresh executor factory failed; old pool retained; will retry on next eligible half-open probe")
                    return false
                }
                if (fresh.isShutdown) {
                    try { fresh.shutdownNow() } catch (_: Throwable) {}
                    throttledLog("policy refresh executor factory returned an already-shutdown pool; rebuild refused")
                    return false
                }
                // The old pool is interrupted only after the replacement has passed its checks, so
                // every refusal path above leaves it untouched.
                try {
                    // Interruption request only; the old worker thread may stay alive.
                    old.shutdownNow()
                } catch (_: Throwable) {
                    // Interruption failure must not block installing a replacement worker.
                }
                // The executor is swapped before the counters rise. A later probe that holds the
                // lock sees the new pool and the updated budget together.
                executor = fresh
                workerRebuilds.incrementAndGet()
                abandonedWorkerRebuilds.incrementAndGet()
                throttledLog(
                    "policy refresh worker rebuilt after stuck busy " +
                        "(rebuild ${n}/${MAX_WORKER_REBUILDS}, fail-closed probe continues)",
                    force = true,
                )
                true
            }
        } catch (_: Throwable) {
            // Any rebuild fault keeps the old worker; the caller must not submit.
            false
        }
    }

    /**
     * Convenience wrapper that maps contention to null. Busy-worker failures still propagate.
     */
    fun readBounded(reader: () -> Set<String>?, timeoutMs: Long = PolicyRefreshBudget.DEFAULT_STALL_BUDGET_MS): Set<String>? {
        // Timeouts and reader failures also return null, so a null from here cannot be told apart
        // from a contention skip.
        return try {
            readBoundedOrThrow(reader, timeoutMs)
        } catch (_: PolicyRefreshContentionException) {
            null
        }
    }

    /**
     * Submits [reader] to the dedicated pool and waits at most [timeoutMs] for its result.
     * Returns null for a non-positive timeout, a timed-out read or a failed read.
     *
     * @throws PolicyRefreshContentionException for ordinary contention/fail-closed skips.
     * @throws PolicyRefreshBusyWorkerException when the worker is busy and no probe could run.
     */
    fun readBoundedOrThrow(reader: () -> Set<String>?, timeoutMs: Long = PolicyRefreshBudget.DEFAULT_STALL_BUDGET_MS): Set<String>? {
        // Returns without touching any counter or state.
        if (timeoutMs <= 0L) return null

        // Open-circuit path. Every exit either throws, probes, or falls through to a normal submit
        // if the circuit closed meanwhile.
        if (stuckOpen) {
            // A failing clock cannot prove the cooldown has elapsed, so the read is dropped as a
            // short-circuit.
            val now = try {
                nowMs()
            } catch (_: Throwable) {
                stuckShortCircuits.incrementAndGet()
                droppedRefreshCount.incrementAndGet()
                throw PolicyRefreshContentionException("clock")
            }
            val last = lastStuckOpenMs.get()
            val cooldownMs = halfOpenCooldownMs()
            // Example: last = 100000 and cooldown = 30000. At now = 129999 the read is dropped; at
            // 130000 it may probe.
            val eligible = last != Long.MIN_VALUE && (now - last) >= cooldownMs
            if (!eligible) {
                // Still in cooldown: no probe.
                stuckShortCircuits.incrementAndGet()
                droppedRefreshCount.incrementAndGet()
                throttledLog("policy refresh stuck short-circuit (timeouts=${consecutiveTimeouts.get()})")
                throw PolicyRefreshContentionException("stuck")
            }
            // A busy worker must stay stuck for the longer rebuild threshold before a probe or
            // rebuild is tried.
            if (isExecutorBusy()) {
                // Reads keep being dropped as "busy" until now - last reaches
                // rebuildThresholdMs(cooldownMs).
                if (now - last < rebuildThresholdMs(cooldownMs)) {
                    busyStuckDrops.incrementAndGet(); stuckShortCircuits.incrementAndGet()
                    droppedRefreshCount.incrementAndGet()
                    throttledLog("policy refresh stuck short-circuit (timeouts=${consecutiveTimeouts.get()})")
                    throw PolicyRefreshContentionException("busy")
                }
                // The permit makes concurrent eligible callers race; only the winner goes on to
                // probe or rebuild.
                if (!outstanding.tryAcquire()) {
                    busyStuckDrops.incrementAndGet(); stuckShortCircuits.incrementAndGet()
                    droppedRefreshCount.incrementAndGet()
                    throttledLog("policy refresh stuck short-circuit (timeouts=${consecutiveTimeouts.get()})")
                    throw PolicyRefreshContentionException("guard")
                }
                try {
                    // Another caller's probe may have closed the circuit between the check above
                    // and taking the permit, so this read takes the ordinary path.
                    if (!stuckOpen) return doSubmitOrThrow(reader, timeoutMs)
                    // The worker may have gone idle since isExecutorBusy was last checked, so the
                    // probe can proceed without a rebuild.
                    if (!isExecutorBusy()) {
                        halfOpenProbes.incrementAndGet()
                        return doProbeSubmitOrThrow(reader, timeoutMs, now)
                    }
                    // True also covers reclaiming a shut-down pool or finding an idle one under
                    // the lock.
                    if (tryRebuildStuckWorker()) {
                        halfOpenProbes.incrementAndGet()
                        return doProbeSubmitOrThrow(reader, timeoutMs, now)
                    }
                    // Rebuild refused: fail closed (no submit).
                    busyStuckDrops.incrementAndGet(); stuckShortCircuits.incrementAndGet()
                    droppedRefreshCount.incrementAndGet()
                    // Moves the cooldown start to now and raises the failure exponent, so the next
                    // probe waits a longer window.
                    onProbeFail(now)
                    throw PolicyRefreshBusyWorkerException("rebuild-skipped")
                } finally {
                    // The permit is released on every exit, including the returns and throws
                    // inside the try.
                    try { outstanding.release() } catch (_: Throwable) {}
                }
            }
            // Idle-worker path with the circuit open and the cooldown elapsed.
            if (!outstanding.tryAcquire()) {
                stuckShortCircuits.incrementAndGet()
                droppedRefreshCount.incrementAndGet()
                throttledLog("policy refresh stuck short-circuit (timeouts=${consecutiveTimeouts.get()})")
                throw PolicyRefreshContentionException("guard")
            }
            try {
                if (!stuckOpen) return doSubmitOrThrow(reader, timeoutMs)
                halfOpenProbes.incrementAndGet()
                return doProbeSubmitOrThrow(reader, timeoutMs, now)
            } finally {
                try { outstanding.release() } catch (_: Throwable) {}
            }
        }
        // Closed-circuit path. A caller that loses the permit race is dropped, not queued.
        if (!outstanding.tryAcquire()) {
            droppedRefreshCount.incrementAndGet()
            throttledLog("policy refresh dropped: outstanding in flight")
            throw PolicyRefreshContentionException("guard")
        }
        try {
            // Re-check after permit: another concurrent caller may have just tripped stuck.
            if (stuckOpen) {
                stuckShortCircuits.incrementAndGet()
                droppedRefreshCount.incrementAndGet()
                throttledLog("policy refresh stuck short-circuit (timeouts=${consecutiveTimeouts.get()})")
                throw PolicyRefreshContentionException("stuck")
            }
            // The permit is held through the whole submit and wait, which keeps a second caller
            // from stacking work on the worker.
            return doSubmitOrThrow(reader, timeoutMs)
        } finally {
            try { outstanding.release() } catch (_: Throwable) {}
        }
    }

    // Bounded submit handoff: a rejected submit is retried (with a short park between attempts) for
    // at most 2ms of rejections and never past the caller's deadline. No Future.get happens here.
    private fun submitHandoffRetry(
        reader: () -> Set<String>?,
        timeoutMs: Long,
    ): HandoffResult {
        // A non-positive timeout yields no future and no failure, and submitSucceeded is false.
        if (timeoutMs <= 0L) return HandoffResult(null, null, 0L, false)
        // The start time anchors both the caller's deadline and the retry window.
        val startNanos = try {
            System.nanoTime()
        } catch (_: Throwable) {
            // No clock: a single submit with the full timeout.
            return try {
                // Without a clock no deadline can be tracked, so the full timeout is passed on to
                // the get.
                HandoffResult(executor.submit(Callable<Set<String>?> { reader() }), null, timeoutMs, true)
            } catch (t: Throwable) {
                if (t is InterruptedException) {
                    try { Thread.currentThread().interrupt() } catch (_: Throwable) {}
                }
                HandoffResult(null, t, 0L, false)
            }
        }
        // Clamps the milliseconds so that multiplying by 1_000_000 stays below Long.MAX_VALUE.
        val budgetNanos = timeoutMs.coerceAtLeast(0L).coerceAtMost(9_223_372_036_853L) * 1_000_000L
        // The addition saturates at Long.MAX_VALUE instead of wrapping when the start time is
        // large.
        val deadlineNanos = if (startNanos <= Long.MAX_VALUE - budgetNanos) startNanos + budgetNanos else Long.MAX_VALUE
        // The window is min(timeoutMs, 2) ms: a 1 ms timeout retries for 1 ms, a 50 ms timeout for
        // 2 ms.
        val retryWindowNanos = timeoutMs.coerceAtMost(2L) * 1_000_000L
        // -1 means no rejection has been seen yet. The window is measured from the first
        // rejection, not from the start.
        var firstRejectNanos = -1L
        var submitted = false
        while (true) {
            // Checked before each attempt, so an interrupted caller never submits. The flag is set
            // again before returning.
            val interrupted = try { Thread.currentThread().isInterrupted } catch (_: Throwable) { false }
            if (interrupted) {
                try { Thread.currentThread().interrupt() } catch (_: Throwable) {}
                return HandoffResult(null, InterruptedException("handoff-interrupted"), 0L, submitted)
            }
            val rejection = try {
                val future = executor.submit(Callable<Set<String>?> { reader() })
                // Integer division truncates: 0.9 ms left becomes 0 and is treated as an exhausted
                // budget.
                val remainingMs = try {
                    (deadlineNanos - System.nanoTime()) / 1_000_000L
                } catch (_: Throwable) {
                    timeoutMs
                }
                submitted = true
                if (remainingMs > 0L) return HandoffResult(future, null, remainingMs, true)
                // The task was accepted but no wait time is left, so it is cancelled.
                // submitSucceeded is true, which the callers treat as contention rather than a
                // busy worker.
                try { future.cancel(true) } catch (_: Throwable) {}
                return HandoffResult(null, RejectedExecutionException("handoff-budget-exhausted"), 0L, true)
            } catch (e: RejectedExecutionException) {
                // A rejection is kept as the failure, and the loop retries it within the window
                // and deadline.
                e
            } catch (t: Throwable) {
                if (t is InterruptedException) {
                    try { Thread.currentThread().interrupt() } catch (_: Throwable) {}
                }
                // Any other submit failure ends the handoff at once, with no retry.
                return HandoffResult(null, t, 0L, submitted)
            }
            val nowNanos = try {
                System.nanoTime()
            } catch (_: Throwable) {
                return HandoffResult(null, rejection, 0L, submitted)
            }
            if (firstRejectNanos < 0L) firstRejectNanos = nowNanos
            // With timeoutMs = 50, rejections keep being retried for about 2 ms.
            if (nowNanos - firstRejectNanos >= retryWindowNanos) return HandoffResult(null, rejection, 0L, submitted)
            if (nowNanos >= deadlineNanos) return HandoffResult(null, rejection, 0L, submitted)
            // Parks 20 microseconds between attempts.
            try { LockSupport.parkNanos(20_000L) } catch (_: Throwable) {}
        }
    }

    private fun doSubmitOrThrow(
        reader: () -> Set<String>?,
        timeoutMs: Long,
    ): Set<String>? {
        // The non-positive timeout guard applies to this method too.
        if (timeoutMs <= 0L) return null
        val submitResult = submitHandoffRetry(reader, timeoutMs)
        val future = submitResult.future
        if (future == null) {
            val t = submitResult.failure
            val isRejection = t is RejectedExecutionException
            // Only rejections across the whole window count as timeout evidence. The drop is
            // counted on the next line, so onTimeout is told not to count it again.
            if (isRejection && !submitResult.submitSucceeded) {
                // Every submit in the retry window was rejected: the worker is busy.
                throttledLog("policy refresh busy worker (submit rejected across retry window)")
                droppedRefreshCount.incrementAndGet()
                onTimeout(accountDrop = false)
                throw PolicyRefreshBusyWorkerException("busy-worker")
            }
            // From here on a missing future is plain contention and does not advance the circuit.
            droppedRefreshCount.incrementAndGet()
            if (isRejection) {
                throttledLog("policy refresh rejected: ${HookLog.shortEx(t)}")
                throw PolicyRefreshContentionException("budget-exhausted")
            } else {
                // A non-rejection submit failure is not timeout evidence; skip onTimeout.
                if (t is InterruptedException) {
                    try { Thread.currentThread().interrupt() } catch (_: Throwable) {}
                }
                throw PolicyRefreshContentionException("submit-failed")
            }
        }
        try {
            // The wait uses the time left after the handoff, so time spent retrying counts against
            // the caller's timeout.
            val result = future.get(submitResult.remainingMs, TimeUnit.MILLISECONDS)
            // A completed read closes the circuit and resets the timeout and half-open counters,
            // even when the result is null.
            onSuccess()
            return result
        } catch (_: TimeoutException) {
            try { future.cancel(true) } catch (_: Throwable) {}
            // A wait too short to be meaningful is contention, not timeout evidence.
            if (submitResult.remainingMs < GET_TIMEOUT_FLOOR_MS) {
                // With the 5 ms floor, remainingMs = 3 throws "thin-get", while remainingMs = 40
                // goes on to onTimeout and returns null.
                droppedRefreshCount.incrementAndGet()
                throttledLog(
                    "policy refresh get-timeout below floor (remainingMs=${submitResult.remainingMs}), " +
                        "treated as busy-contention"
                )
                throw PolicyRefreshContentionException("thin-get")
            }
            // Counts toward opening the circuit. With the defaults, the third consecutive timeout
            // opens it.
            onTimeout()
            return null
        } catch (t: Throwable) {
            // A reader exception or an interrupted wait returns null without changing the circuit
            // state or the drop counter.
            try { future.cancel(true) } catch (_: Throwable) {}
            if (t is InterruptedException) {
                try { Thread.currentThread().interrupt() } catch (_: Throwable) {}
            }
        }
        return null
    }

    // Half-open probe variant of doSubmitOrThrow: an accepted probe that fails or times out extends
    // the backoff via onProbeFail; a budget-exhausted rejection does not touch the probe counters.
    private fun doProbeSubmitOrThrow(
        reader: () -> Set<String>?,
        timeoutMs: Long,
        now: Long,
    ): Set<String>? {
        // The same non-positive timeout guard as the normal submit path.
        if (timeoutMs <= 0L) return null
        val submitResult = submitHandoffRetry(reader, timeoutMs)
        val future = submitResult.future
        if (future == null) {
            val t = submitResult.failure
            val isRejection = t is RejectedExecutionException
            // A probe rejected across the whole retry window counts as a failed probe and
            // lengthens the backoff.
            if (isRejection && !submitResult.submitSucceeded) {
                droppedRefreshCount.incrementAndGet()
                throttledLog("policy refresh half-open probe rejected across retry window (busy worker): ${HookLog.shortEx(t)}")
                onProbeFail(now)
                throw PolicyRefreshBusyWorkerException("probe-busy-worker")
            }
            // A budget-exhausted probe leaves lastStuckOpenMs and halfOpenFailures unchanged, so
            // the circuit stays eligible for another probe right away.
            if (isRejection) {
                droppedRefreshCount.incrementAndGet()
                throttledLog("policy refresh half-open probe budget-exhausted: ${HookLog.shortEx(t)}")
                throw PolicyRefreshContentionException("probe-budget-exhausted")
            } else {
                droppedRefreshCount.incrementAndGet()
                // The elvis supplies a generic rejection for the log message when no failure was
                // recorded.
                throttledLog("policy refresh half-open probe rejected: ${HookLog.shortEx(t ?: RejectedExecutionException("rejected"))}")
                onProbeFail(now)
                if (t is InterruptedException) {
                    try { Thread.currentThread().interrupt() } catch (_: Throwable) {}
                }
                throw PolicyRefreshContentionException("probe-submit-failed")
            }
        }
        try {
            // A completed probe closes the circuit through onProbeSuccess.
            val result = future.get(submitResult.remainingMs, TimeUnit.MILLISECONDS)
            onProbeSuccess()
            return result
        } catch (_: TimeoutException) {
            try { future.cancel(true) } catch (_: Throwable) {}
            // A probe wait below the floor counts as contention, not as a failed probe.
            if (submitResult.remainingMs < GET_TIMEOUT_FLOOR_MS) {
                droppedRefreshCount.incrementAndGet()
                throttledLog(
                    "policy refresh half-open probe get-timeout below floor (remainingMs=${submitResult.remainingMs}), " +
                        "treated as busy-contention"
                )
                throw PolicyRefreshContentionException("thin-get")
            }
            // A probe that times out with a real wait counts as failed, and the next cooldown
            // doubles up to the cap.
            droppedRefreshCount.incrementAndGet()
            onProbeFail(now)
            return null
        } catch (t: Throwable) {
            // Probe failed for any reason: extend backoff to the next (larger) window.
            try { future.cancel(true) } catch (_: Throwable) {}
            if (t is InterruptedException) {
                try { Thread.currentThread().interrupt() } catch (_: Throwable) {}
            }
            droppedRefreshCount.incrementAndGet()
            onProbeFail(now)
        }
        return null
    }

    /** Closes the circuit and starts a fresh episode (one new rebuild allowed). */
    fun invalidate() {
        // abandonedWorkerRebuilds and lastSuccessMs are left as they are, so the process-lifetime
        // cap still holds after a reset.
        // The cooldown start is reset before the circuit closes, and openers set stuckOpen before
        // their start time, so a timeout opening the circuit meanwhile always leaves a start.
        consecutiveTimeouts.set(0L)
        lastStuckOpenMs.set(Long.MIN_VALUE)
        stuckOpen = false
        halfOpenFailures.set(0L)
        workerRebuilds.set(0L)
    }

    // —— state-machine transitions (all mutations are AtomicLong/volatile; no synchronized) ——

    private fun onSuccess() {
        // Leaves lastStuckOpenMs and workerRebuilds unchanged. Only invalidate restores the
        // rebuild allowance for a new episode.
        consecutiveTimeouts.set(0L)
        stuckOpen = false
        halfOpenFailures.set(0L)
        // If the clock throws, the previous success time is kept.
        try { lastSuccessMs = nowMs() } catch (_: Throwable) {}
    }

    // Probe success and normal success have the same effect on the state.
    private fun onProbeSuccess() { onSuccess() }

    /** A failed half-open probe: bump failures (extends backoff). */
    private fun onProbeFail(now: Long) {
        // A failed probe also extends the consecutive timeout count.
        consecutiveTimeouts.incrementAndGet()
        halfOpenFailures.incrementAndGet()
        // now is the clock value taken when the read began, so the next cooldown runs from the
        // probe's start.
        stuckOpen = true
        lastStuckOpenMs.set(now)
    }

    // Opens the circuit after maxConsecutiveTimeouts timeouts, or when the last success is at least
    // stuckOpenMs old.
    private fun onTimeout(accountDrop: Boolean = true) {
        // Trace with the default limit of 3: the first and second timeouts each count a drop, and
        // the third opens the circuit.
        val failures = consecutiveTimeouts.incrementAndGet()
        var timeoutExhausted = failures >= maxConsecutiveTimeouts
        if (!timeoutExhausted) {
            try {
                val last = lastSuccessMs
                // Also opens the circuit early when the last success is at least stuckOpenMs old,
                // whatever the count.
                if (last != null && nowMs() - last >= stuckOpenMs) {
                    timeoutExhausted = true
                }
            } catch (_: Throwable) {}
        }
        // The timestamp is set and the forced log written only on the closed-to-open transition,
        // so a busy-worker timeout while already open does not restart the cooldown.
        if (timeoutExhausted && !stuckOpen) {
            stuckOpen = true
            try {
                lastStuckOpenMs.set(nowMs())
            } catch (_: Throwable) {
                // Falls back to the same unit as the default nowMs if the injected clock throws.
                try { lastStuckOpenMs.set(System.nanoTime() / 1_000_000L) } catch (_: Throwable) {}
            }
            throttledLog("policy refresh stuck open (consecutiveTimeouts=$failures)", force = true)
        } else if (!timeoutExhausted && accountDrop) {
            // A timeout below the threshold is counted as a drop only when the caller has not
            // already counted it.
            droppedRefreshCount.incrementAndGet()
        }
        // Each exhausting timeout, including those after the circuit is already open, also counts
        // as a short-circuit.
        if (timeoutExhausted) {
            stuckShortCircuits.incrementAndGet()
            if (accountDrop) droppedRefreshCount.incrementAndGet()
        }
    }

    // Logs at most once per 5s unless forced; a failing clock or logger is swallowed.
    private fun throttledLog(msg: String, force: Boolean = false) {
        // A throwing clock or logger only suppresses the message.
        try {
            val t = nowMs()
            val last = lastDropLogMs
            // Example: last log at 10000. An unforced message at 14999 is skipped; one at 15000 is
            // written. A forced message always logs and also restarts the 5 s window.
            if (!force && last != Long.MIN_VALUE && t - last < PolicyRefreshBudget.DROP_LOG_THROTTLE_MS) return
            lastDropLogMs = t
            log(msg)
        } catch (_: Throwable) {}
    }

    companion object {
        /**
         * Minimum wait, in ms, that counts as real timeout evidence on both the normal and probe
         * paths.
         */
        const val GET_TIMEOUT_FLOOR_MS: Long = 5L
        /**
         * Limit on abandoned busy pools over the gate's life; invalidate does not reset it.
         */
        const val MAX_PROCESS_ABANDONED_WORKER_REBUILDS: Long = 4L
        /**
         * Limit on busy-pool rebuilds within one stuck episode.
         */
        const val MAX_WORKER_REBUILDS: Long = 1L
        const val MIN_ELAPSED_BEFORE_FAILFAST_MS: Long = 2L
    }
}
