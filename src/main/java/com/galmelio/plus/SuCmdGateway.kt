/*
 * Runs a command as root on the IO dispatcher and returns a CmdResult. Each call derives argv and
 * a timeout from the command text and passes them, with the injectable clock and process launcher,
 * to captureProcessCancellable. Interruption and other exceptions become code 1 results marked
 * conservative, and interruption is also flagged timedOut; coroutine cancellation is rethrown.
 */
package com.galmelio.plus

import com.galmelio.core.CmdGateway
import com.galmelio.core.CmdResult
import com.galmelio.core.Privilege
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import kotlin.coroutines.coroutineContext
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class SuCmdGateway(
    private val monoMs: () -> Long = ::defaultMonoMs,
    private val execFn: (Array<String>) -> Process = { argv -> Runtime.getRuntime().exec(argv) },
) : CmdGateway {

    override val privilege: Privilege = Privilege.ROOT

    override suspend fun run(cmd: String): CmdResult = withContext(Dispatchers.IO) {
        try {
            val argv = suArgv(cmd)
            val timeoutMs = suTimeoutFor(cmd)
            captureProcessCancellable(argv, timeoutMs, monoMs, execFn)
        } catch (interrupted: InterruptedException) {
            // The interrupt flag is normally cleared when InterruptedException is thrown, so
            // setting it again keeps the interruption visible to later code on this thread.
            Thread.currentThread().interrupt()
            CmdResult(
                exit = 1,
                out = "",
                err = "interrupted: ${interrupted.message ?: "su interrupted"}",
                timedOut = true,
                transportUnknown = true,
            )
        } catch (t: Exception) {
            // Coroutine cancellation must propagate instead of becoming a failed result.
            if (t is CancellationException) throw t
            CmdResult(
                exit = 1,
                out = "",
                err = "su failed: ${t.message ?: t.javaClass.simpleName}",
                transportUnknown = true,
            )
        }
    }
}

/*
 * Runs an argv (normally `su -c <cmd>` from suArgv) as a child process and turns its exit code and
 * captured output into a CmdResult. A capture first reserves two slots in the shared
 * activeDrainCount, then spawns the process through an injectable execFn, then starts two helpers
 * with spawnDrainReserved; each helper runs drainCapped into its own StringBuilder and stores a
 * DrainStatus. The caller then waits for exit and joins the helpers, each under a deadline, and
 * buildResult and capped turn the statuses into truncation markers. Every reserved slot must come
 * back exactly once: from a helper's finally when it started, or from an explicit release when it
 * did not. captureProcess blocks its thread, while captureProcessCancellable waits in slices of at
 * most SU_WAIT_POLL_MS so that coroutine cancellation is noticed between them.
 */
/**
 * Bounded `su -c` command execution.
 *
 * stdout and stderr are drained concurrently on daemon helper threads so a chatty
 * child cannot block on a full pipe, each stream is retained only up to
 * [MAX_CAPTURE_CHARS], and every wait and join carries a deadline. Helper threads
 * are counted against [MAX_ACTIVE_DRAINS]: a capture reserves both of its slots
 * before spawning the process, and each helper gives its slot back when it exits.
 * Results report cut output through [CmdResult.truncated] and expired waits
 * through [CmdResult.timedOut].
 */

/** Drain slots currently reserved or held by live helper threads. */
internal val activeDrainCount = AtomicInteger(0)

/** Upper bound on drain slots; each capture reserves two (stdout + stderr). */
internal const val MAX_ACTIVE_DRAINS = 16

/**
 * Per-stream capture bound, in chars. Output beyond it is still drained so the
 * child does not block on a full pipe, but it is not retained and the result is
 * marked via [CmdResult.truncated].
 */
internal const val MAX_CAPTURE_CHARS = 256_000

/** Drain poll interval, in ms. */
internal const val SU_DRAIN_POLL_MS = 50L

/** How long teardown waits for each drain after the process has been killed. */
internal const val SU_CANCEL_DRAIN_MS = 300L

/** Polling interval while waiting for the process to exit or a drain to finish (never a single unbounded wait). */
internal const val SU_WAIT_POLL_MS = 50L

/** Default wall-clock bound for a command. */
internal const val SU_EXEC_TIMEOUT_MS = 60_000L

/** Shorter bound for the `id -u` root probe. */
internal const val SU_PROBE_TIMEOUT_MS = 10_000L

/**
 * Monotonic clock in milliseconds; only differences between two readings mean anything, so every
 * deadline loop below measures elapsed time as now minus start.
 */
internal fun defaultMonoMs(): Long = System.nanoTime() / 1_000_000L

/**
 * Only the exact probe text after trimming gets the short bound: " id -u " gets 10_000, while "id
 * -u -n" gets 60_000.
 */
internal fun suTimeoutFor(cmd: String): Long =
    if (cmd.trim() == "id -u") SU_PROBE_TIMEOUT_MS else SU_EXEC_TIMEOUT_MS

/**
 * Compare-and-set loop: if another thread changes the count between the get and the CAS, the CAS
 * fails and the loop retries with the fresh value, so the count can never pass MAX_ACTIVE_DRAINS.
 */
internal fun tryAcquireDrainSlot(): Boolean {
    while (true) {
        val cur = activeDrainCount.get()
        if (cur >= MAX_ACTIVE_DRAINS) return false
        if (activeDrainCount.compareAndSet(cur, cur + 1)) return true
    }
}

/**
 * Floors at zero, so a surplus release cannot push the counter negative and later allow more than
 * MAX_ACTIVE_DRAINS helpers.
 */
internal fun releaseDrainSlot() {
    activeDrainCount.updateAndGet { if (it > 0) it - 1 else 0 }
}

/** Reserve the stdout+stderr drain helpers before spawning the process they consume. */
internal fun tryReserveDrainPair(): Boolean {
    while (true) {
        val cur = activeDrainCount.get()
        // Both slots must fit at once: with a limit of 16, a count of 14 becomes 16, while 15 is
        // refused. A single CAS takes both slots, so a capture never spawns a process and then
        // finds room for only one of its helpers.
        if (cur > MAX_ACTIVE_DRAINS - 2) return false
        if (activeDrainCount.compareAndSet(cur, cur + 2)) return true
    }
}

/** Release both reserved slots after a spawn failure. */
internal fun releaseDrainPair() {
    // Floors at zero for the same reason as releaseDrainSlot.
    activeDrainCount.updateAndGet { current ->
        if (current >= 2) current - 2 else 0
    }
}

internal fun spawnDrain(
    name: String,
    status: AtomicReference<DrainStatus>,
    stream: InputStream,
    sink: StringBuilder,
): Thread? {
    // Takes one slot of its own and returns null without starting a thread when none is free.
    if (!tryAcquireDrainSlot()) return null
    return try {
        // The helper stores its terminal status before its finally returns the slot; the slot also
        // comes back when drainCapped ends in an Error.
        thread(isDaemon = true, name = name) {
            try {
                status.set(drainCapped(stream, sink))
            } finally {
                releaseDrainSlot()
            }
        }
    } catch (e: Throwable) {
        // If creating the thread throws, the helper's finally never runs, so the slot is returned
        // here instead.
        releaseDrainSlot()
        throw e
    }
}

/** Like [spawnDrain], but the caller has already reserved the slot the helper releases when it ends. */
internal fun spawnDrainReserved(
    name: String,
    status: AtomicReference<DrainStatus>,
    stream: InputStream,
    sink: StringBuilder,
): Thread =
    thread(isDaemon = true, name = name) {
        // No slot is taken here. If thread creation itself throws, nothing here returns the
        // pre-reserved slot, so callers track how many helpers actually started.
        try {
            status.set(drainCapped(stream, sink))
        } finally {
            releaseDrainSlot()
        }
    }

/** The `su` argv for an arbitrary shell command string. */
internal fun suArgv(cmd: String): Array<String> = arrayOf("su", "-c", cmd)

/**
 * Run [argv] with a hard [timeoutMs] wall-clock bound, draining stdout and stderr
 * concurrently. Both drain slots are reserved before [execFn]; a failed spawn
 * releases them. On timeout the process is killed and the drains are joined with
 * a deadline.
 */
internal fun captureProcess(
    argv: Array<String>,
    timeoutMs: Long = SU_EXEC_TIMEOUT_MS,
    execFn: (Array<String>) -> Process = { Runtime.getRuntime().exec(it) },
): CmdResult {
    // The reservation comes before the spawn, so a refused capture never starts a process it could
    // not drain. The refusal reports exit code 1 with truncated set, and held is read after the
    // failed attempt, so it is only a recent count.
    if (!tryReserveDrainPair()) {
        val held = activeDrainCount.get()
        return CmdResult(
            exit = 1,
            out = "",
            err = "resource exhausted: no drain slots (active=$held/$MAX_ACTIVE_DRAINS)",
            truncated = true,
        )
    }

    val process: Process
    try {
        // Exceptions from the spawn become a "spawn failed" result; any other Throwable is
        // rethrown. On both paths the pair is released first, because no helper exists yet to
        // release it.
        process = execFn(argv)
    } catch (e: Exception) {
        releaseDrainPair()
        return CmdResult(1, "", "spawn failed: ${e.message ?: e.javaClass.simpleName}")
    } catch (e: Throwable) {
        releaseDrainPair()
        throw e
    }

    val out = StringBuilder()
    val err = StringBuilder()
    // Both statuses start at READ_ERROR, so a helper that never stores a status, for example one
    // killed by an Error, still counts as not having reached EOF and its output is marked
    // truncated.
    val outStatus = AtomicReference(DrainStatus.READ_ERROR)
    val errStatus = AtomicReference(DrainStatus.READ_ERROR)

    // Counts the helpers that now own a reserved slot. In the catch, 2 - started slots are still
    // unowned: if stderr's thread fails to start after stdout's helper is running, started is 1
    // and one slot is released.
    var started = 0
    val tOut: Thread
    val tErr: Thread
    try {
        val inStream = process.inputStream
        val errStream = process.errorStream
        tOut = spawnDrainReserved("capture-stdout", outStatus, inStream, out)
        started = 1
        tErr = spawnDrainReserved("capture-stderr", errStatus, errStream, err)
    } catch (e: Throwable) {
        // Give back the pre-reserved slots of drains that never started.
        repeat(2 - started) { releaseDrainSlot() }
        // For an Exception, the process is killed and its pipes are closed before a failure result
        // is returned, so the stdout helper that may be running reaches the end of its stream and
        // returns its slot.
        if (e is Exception) {
            try { process.destroyForcibly() } catch (ignored: Exception) {}
            try { process.inputStream.close() } catch (ignored: Exception) {}
            try { process.errorStream.close() } catch (ignored: Exception) {}
            return CmdResult(
                1,
                capped(out, true),
                "su failed post-spawn: ${e.message ?: e.javaClass.simpleName}",
                true,
                false,
                true,
            )
        }
        // Other Throwables kill the process and propagate; the pipes are left to the helper and
        // the process.
        try { process.destroyForcibly() } catch (ignored: Throwable) {}
        throw e
    }

    try {
        // A blocking wait bounded by timeoutMs. Catching InterruptedException clears the thread's
        // interrupt flag, so the flag is set again before the failure result is returned.
        val exited = try {
            process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            process.destroyForcibly()
            return CmdResult(
                1,
                capped(out, true),
                "interrupted: ${e.message ?: "wait interrupted"}",
                true,
                false,
                true,
            )
        }

        // Timeout path: kill, then join each helper for up to 2 s, so about 4 s at worst. The
        // result does not depend on whether the joins finished; a helper still alive keeps its
        // slot until it ends.
        if (!exited) {
            process.destroyForcibly()
            // The pipe may still be held open after the kill, so join with a deadline.
            try {
                tOut.join(2_000); tErr.join(2_000)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                return CmdResult(
                    1,
                    capped(out, true),
                    "interrupted: drain join interrupted after timeout: ${e.message ?: "interrupted"}",
                    true,
                    true,
                    true,
                )
            }
            // For an argv from suArgv, firstOrNull is "su", so the message reads "timeout after
            // 60000ms: su" and does not include the command itself.
            return CmdResult(1, capped(out, true), "timeout after ${timeoutMs}ms: ${argv.firstOrNull() ?: "?"}", truncated = true, timedOut = true)
        }

        // Exited on its own: give the drains a bounded window to hit EOF.
        try {
            // Each join can take up to 5 s, so a process that exited but left a pipe open can
            // delay the result by up to about 10 s.
            tOut.join(5_000); tErr.join(5_000)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            process.destroyForcibly()
            return CmdResult(
                1,
                capped(out, true),
                "interrupted: drain join interrupted: ${e.message ?: "interrupted"}",
                true,
                false,
                true,
            )
        }
        // Checked after the joins: if either helper is still alive, its sink may still grow, and
        // buildResult marks both streams truncated.
        val joinExpired = tOut.isAlive || tErr.isAlive
        // waitFor returned true, so the process has exited and exitValue returns a code instead of
        // throwing.
        val exit = process.exitValue()
        return buildResult(
            exit = exit,
            out = out,
            err = err,
            outStatus = outStatus.get(),
            errStatus = errStatus.get(),
            joinExpired = joinExpired,
        )
    } catch (e: Throwable) {
        // Reached by a Throwable escaping the wait and join phase (the return statements inside
        // the try skip it). The process is killed and its pipes are closed so the helpers can end,
        // then the throwable is rethrown.
        runCatching { process.destroyForcibly() }
        runCatching { process.inputStream.close() }
        runCatching { process.errorStream.close() }
        throw e
    }
}

/**
 * Bounded, cancellation-driven wait for [proc] to exit. Loops on short
 * `waitFor` polls while checking **both** the total [timeoutMs] budget (measured
 * via [monoMs]) and the coroutine, so [captureProcessCancellable] cannot sit in
 * one unbounded `waitFor` ignoring cancellation.
 *
 * Returns `true` when the process exited, `false` when [timeoutMs] elapsed first.
 * Throws [CancellationException] if the coroutine is cancelled while waiting,
 * letting the caller tear the process down before rethrowing.
 */
internal suspend fun cancellableAwaitExit(
    proc: Process,
    timeoutMs: Long,
    monoMs: () -> Long = { defaultMonoMs() },
): Boolean {
    // Trace with timeoutMs = 120: polls of 50, 50 and 20 ms, then elapsed reaches 120 and the
    // final zero-length check decides. A timeoutMs of 0 or less goes straight to that check. The
    // ensureActive call at the top of each iteration is where cancellation surfaces.
    val start = monoMs()
    while (true) {
        coroutineContext.ensureActive()
        val elapsed = monoMs() - start
        if (elapsed >= timeoutMs) {
            // Budget exhausted: give one last non-blocking check so a process that
            // exited exactly at the deadline still reports success, then stop.
            return proc.waitFor(0, TimeUnit.MILLISECONDS)
        }
        // The min keeps the last slice inside the budget, so the loop ends within about one poll
        // after the deadline.
        if (proc.waitFor(minOf(SU_WAIT_POLL_MS, timeoutMs - elapsed), TimeUnit.MILLISECONDS)) {
            return true
        }
    }
}

/**
 * Bounded, cancellation-driven join of a drain [t]. Polls `join` on a shrinking
 * [budgetMs] deadline measured via [monoMs] and checks the coroutine between
 * polls. No-op when the drain never started ([t] is null).
 */
internal suspend fun cancellableJoin(
    t: Thread?,
    budgetMs: Long,
    monoMs: () -> Long = { defaultMonoMs() },
) {
    // Returns quietly both when the thread dies and when the budget runs out, so callers check
    // isAlive afterwards to tell the two apart.
    if (t == null) return
    val start = monoMs()
    while (t.isAlive) {
        coroutineContext.ensureActive()
        val elapsed = monoMs() - start
        // This check guarantees that the join below gets at least 1 ms, because Thread.join(0)
        // would wait without a limit.
        if (elapsed >= budgetMs) return
        try {
            t.join(minOf(SU_WAIT_POLL_MS, budgetMs - elapsed))
        } catch (e: InterruptedException) {
            // Restore the interrupt flag before rethrowing so callers still observe it.
            Thread.currentThread().interrupt()
            throw e
        }
    }
}

/**
 * Coroutine-cancellable sibling of [captureProcess]. The exit wait and the drain
 * joins poll with deadlines measured via [monoMs] and check for cancellation in
 * between. After spawn, any cancellation, interruption or failure kills the
 * process first and then closes its streams; on cancellation or an exception the
 * drains are also interrupted and briefly joined.
 */
internal suspend fun captureProcessCancellable(
    argv: Array<String>,
    timeoutMs: Long = SU_EXEC_TIMEOUT_MS,
    monoMs: () -> Long = { defaultMonoMs() },
    execFn: (Array<String>) -> Process = { Runtime.getRuntime().exec(it) },
): CmdResult {
    // An already-cancelled caller stops here, before any slot is taken or any process is started.
    coroutineContext.ensureActive()

    if (!tryReserveDrainPair()) {
        val held = activeDrainCount.get()
        return CmdResult(
            exit = 1,
            out = "",
            err = "resource exhausted: no drain slots (active=$held/$MAX_ACTIVE_DRAINS)",
            truncated = true,
        )
    }

    val process: Process
    try {
        // The JDK and coroutine CancellationException are both Exceptions, so that catch must come
        // before the Exception catch; otherwise a cancellation would become a "spawn failed"
        // result.
        process = execFn(argv)
    } catch (e: CancellationException) {
        releaseDrainPair(); throw e
    } catch (e: Exception) {
        releaseDrainPair()
        return CmdResult(1, "", "spawn failed: ${e.message ?: e.javaClass.simpleName}")
    } catch (e: Throwable) {
        releaseDrainPair(); throw e
    }

    val out = StringBuilder()
    val err = StringBuilder()
    val outStatus = AtomicReference(DrainStatus.READ_ERROR)
    val errStatus = AtomicReference(DrainStatus.READ_ERROR)
    // Nullable mirrors of the inner values, so the outer handlers can clean up whatever had been
    // set before a failure; a null thread means that helper never started.
    var inStream: InputStream? = null
    var errStream: InputStream? = null
    var tOut: Thread? = null
    var tErr: Thread? = null
    try {
        // Same ownership count as in captureProcess: after a failure, 2 - started reserved slots
        // have no helper to return them.
        var started = 0
        val stdoutStream: InputStream
        val stderrStream: InputStream
        val stdoutDrain: Thread
        val stderrDrain: Thread
        try {
            stdoutStream = process.inputStream
            inStream = stdoutStream
            stderrStream = process.errorStream
            errStream = stderrStream
            stdoutDrain = spawnDrainReserved("capture-stdout", outStatus, stdoutStream, out)
            tOut = stdoutDrain
            started++
            stderrDrain = spawnDrainReserved("capture-stderr", errStatus, stderrStream, err)
            tErr = stderrDrain
            started++
        } catch (e: Throwable) {
            // Give back the pre-reserved slots of drains that never started.
            repeat(2 - started) { releaseDrainSlot() }
            // Exceptions go on to the outer handlers, which kill the process and close its
            // streams; other Throwables kill the process here before propagating.
            if (e is Exception) throw e
            try { process.destroyForcibly() } catch (ignored: Throwable) {}
            throw e
        }

        // cancellableAwaitExit has three outcomes: true (exited), false (budget spent), or an
        // exception handled in one of the catches below.
        val exited = try {
            cancellableAwaitExit(process, timeoutMs, monoMs)
        } catch (e: CancellationException) {
            // Kill first so blocked drains see EOF, then release handles and wake the helpers.
            try { process.destroyForcibly() } catch (ignored: Exception) {}
            try { stdoutStream.close() } catch (ignored: Exception) {}
            try { stderrStream.close() } catch (ignored: Exception) {}
            try { stdoutDrain.interrupt() } catch (ignored: Exception) {}
            try { stderrDrain.interrupt() } catch (ignored: Exception) {}
            // Each join has its own try, so a failure in the first still lets the second run;
            // cancellation and interruption from the joins are swallowed so that the original e is
            // what propagates.
            try {
                cancellableJoin(stdoutDrain, SU_CANCEL_DRAIN_MS, monoMs)
            } catch (ignored: CancellationException) {
            } catch (ignored: InterruptedException) {
                Thread.currentThread().interrupt()
            }
            try {
                cancellableJoin(stderrDrain, SU_CANCEL_DRAIN_MS, monoMs)
            } catch (ignored: CancellationException) {
            } catch (ignored: InterruptedException) {
                Thread.currentThread().interrupt()
            }
            // This rethrow leaves the inner try and is caught again by the outer
            // CancellationException handler, which repeats the kill, close, interrupt and join
            // steps. Each of those steps is wrapped in its own try, so a second failure is
            // ignored.
            throw e
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            try { process.destroyForcibly() } catch (ignored: Exception) {}
            try { stdoutStream.close() } catch (ignored: Exception) {}
            try { stderrStream.close() } catch (ignored: Exception) {}
            try { stdoutDrain.interrupt() } catch (ignored: Exception) {}
            try { stderrDrain.interrupt() } catch (ignored: Exception) {}
            try {
                cancellableJoin(stdoutDrain, SU_CANCEL_DRAIN_MS, monoMs)
                cancellableJoin(stderrDrain, SU_CANCEL_DRAIN_MS, monoMs)
            } catch (ce: CancellationException) {
                try { process.destroyForcibly() } catch (ignored: Exception) {}
                throw ce
            } catch (ignored: InterruptedException) {
                Thread.currentThread().interrupt()
            }
            return CmdResult(
                1,
                capped(out, true),
                "interrupted: ${e.message ?: "wait interrupted"}",
                true,
                false,
                true,
            )
        }

        // Unlike captureProcess, this timeout path also closes the pipes and interrupts the
        // helpers before joining each one for up to 2 s.
        if (!exited) {
            try { process.destroyForcibly() } catch (ignored: Exception) {}
            try { stdoutStream.close() } catch (ignored: Exception) {}
            try { stderrStream.close() } catch (ignored: Exception) {}
            try { stdoutDrain.interrupt() } catch (ignored: Exception) {}
            try { stderrDrain.interrupt() } catch (ignored: Exception) {}
            // Bounded, cancellation-aware join after the kill.
            try {
                cancellableJoin(stdoutDrain, 2_000, monoMs)
                cancellableJoin(stderrDrain, 2_000, monoMs)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                return CmdResult(
                    1,
                    capped(out, true),
                    "interrupted: drain join interrupted after timeout: ${e.message ?: "interrupted"}",
                    true,
                    true,
                    true,
                )
            }
            // Same message format as the blocking variant; for an argv from suArgv it names "su".
            return CmdResult(1, capped(out, true), "timeout after ${timeoutMs}ms: ${argv.firstOrNull() ?: "?"}", truncated = true, timedOut = true)
        }

        // Up to 5 s per helper after a normal exit. A cancellation during these joins is rethrown
        // to the outer handler, which also interrupts and briefly joins the helpers.
        try {
            cancellableJoin(stdoutDrain, 5_000, monoMs)
            cancellableJoin(stderrDrain, 5_000, monoMs)
        } catch (e: CancellationException) {
            try { process.destroyForcibly() } catch (ignored: Exception) {}
            try { stdoutStream.close() } catch (ignored: Exception) {}
            try { stderrStream.close() } catch (ignored: Exception) {}
            throw e
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            try { process.destroyForcibly() } catch (ignored: Exception) {}
            try { stdoutStream.close() } catch (ignored: Exception) {}
            try { stderrStream.close() } catch (ignored: Exception) {}
            return CmdResult(
                1,
                capped(out, true),
                "interrupted: drain join interrupted: ${e.message ?: "interrupted"}",
                true,
                false,
                true,
            )
        }
        val joinExpired = stdoutDrain.isAlive || stderrDrain.isAlive
        // A helper that is still alive is abandoned here; it keeps its own slot,
        // we only release the handles.
        if (joinExpired) {
            try { stdoutStream.close() } catch (ignored: Exception) {}
            try { stderrStream.close() } catch (ignored: Exception) {}
        }
        // The process has exited, so exitValue returns instead of throwing.
        val exit = process.exitValue()
        return buildResult(
            exit = exit,
            out = out,
            err = err,
            outStatus = outStatus.get(),
            errStatus = errStatus.get(),
            joinExpired = joinExpired,
        )
    } catch (e: CancellationException) {
        // A cancelled coroutine must not leak the process: kill it and unblock
        // both drains before rethrowing.
        try { process.destroyForcibly() } catch (ignored: Exception) {}
        // Closes the saved handles and also asks the process for its streams directly, which
        // covers a cancellation raised before the handles were saved.
        try { inStream?.close() } catch (ignored: Exception) {}
        try { errStream?.close() } catch (ignored: Exception) {}
        try { process.inputStream.close() } catch (ignored: Exception) {}
        try { process.errorStream.close() } catch (ignored: Exception) {}
        try { tOut?.interrupt() } catch (ignored: Exception) {}
        try { tErr?.interrupt() } catch (ignored: Exception) {}
        try {
            tOut?.let { cancellableJoin(it, SU_CANCEL_DRAIN_MS, monoMs) }
        } catch (ignored: CancellationException) {
        } catch (ignored: InterruptedException) {
            Thread.currentThread().interrupt()
        }
        try {
            tErr?.let { cancellableJoin(it, SU_CANCEL_DRAIN_MS, monoMs) }
        } catch (ignored: CancellationException) {
        } catch (ignored: InterruptedException) {
            Thread.currentThread().interrupt()
        }
        throw e
    } catch (e: InterruptedException) {
        // The interrupt flag is set again. This path kills the process and closes the pipes but
        // neither interrupts nor joins the helpers, and it returns a result instead of throwing.
        Thread.currentThread().interrupt()
        try { process.destroyForcibly() } catch (ignored: Exception) {}
        try { inStream?.close() } catch (ignored: Exception) {}
        try { errStream?.close() } catch (ignored: Exception) {}
        try { process.inputStream.close() } catch (ignored: Exception) {}
        try { process.errorStream.close() } catch (ignored: Exception) {}
        return CmdResult(
            1,
            capped(out, true),
            "interrupted: ${e.message ?: "post-spawn interrupted"}",
            true,
            false,
            true,
        )
    } catch (e: Exception) {
        // Also reached by Exceptions rethrown from the helper-start block. Only
        // InterruptedException is caught around the joins here.
        try { process.destroyForcibly() } catch (ignored: Exception) {}
        try { inStream?.close() } catch (ignored: Exception) {}
        try { errStream?.close() } catch (ignored: Exception) {}
        try { process.inputStream.close() } catch (ignored: Exception) {}
        try { process.errorStream.close() } catch (ignored: Exception) {}
        try { tOut?.interrupt() } catch (ignored: Exception) {}
        try { tErr?.interrupt() } catch (ignored: Exception) {}
        try {
            tOut?.let { cancellableJoin(it, SU_CANCEL_DRAIN_MS, monoMs) }
            tErr?.let { cancellableJoin(it, SU_CANCEL_DRAIN_MS, monoMs) }
        } catch (ignored: InterruptedException) {
            Thread.currentThread().interrupt()
        }
        return CmdResult(
            1,
            capped(out, true),
            "su failed post-spawn: ${e.message ?: e.javaClass.simpleName}",
            true,
            false,
            true,
        )
    } catch (e: Throwable) {
        // Errors only kill the process and close its pipes before propagating; the helpers are not
        // interrupted or joined.
        try { process.destroyForcibly() } catch (ignored: Throwable) {}
        try { inStream?.close() } catch (ignored: Throwable) {}
        try { errStream?.close() } catch (ignored: Throwable) {}
        try { process.inputStream.close() } catch (ignored: Throwable) {}
        try { process.errorStream.close() } catch (ignored: Throwable) {}
        throw e
    }
}

/** Build the final [CmdResult], retaining captured output and flagging any drain that did not reach EOF. */
internal fun buildResult(
    exit: Int,
    out: StringBuilder,
    err: StringBuilder,
    outStatus: DrainStatus,
    errStatus: DrainStatus,
    joinExpired: Boolean,
): CmdResult {
    // A stream is marked truncated when its helper did not reach EOF (CAPPED, READ_ERROR, or no
    // status stored) or when any helper is still alive. Example: stdout EOF, stderr CAPPED and
    // joinExpired false give plain stdout, marked stderr, and truncated = true.
    val anyTruncated = outStatus != DrainStatus.EOF || errStatus != DrainStatus.EOF || joinExpired
    val outTrunc = outStatus != DrainStatus.EOF || joinExpired
    val errTrunc = errStatus != DrainStatus.EOF || joinExpired
    return CmdResult(
        exit = exit,
        out = capped(out, outTrunc),
        err = capped(err, errTrunc),
        truncated = anyTruncated,
    )
}

/** Snapshot a [StringBuilder] under its own monitor (the drain appends under it). */
internal fun snapshot(sink: StringBuilder): String =
    synchronized(sink) { sink.toString() }

/**
 * Read [input] to EOF into [sink], retaining at most [MAX_CAPTURE_CHARS] chars.
 * Returns the terminal [DrainStatus] (CAPPED, EOF, READ_ERROR). Swallows per-stream
 * read failures and records [DrainStatus.READ_ERROR] — a torn stream surfaces as
 * a truncated result, not a crash.
 */
internal fun drainCapped(input: InputStream, sink: StringBuilder): DrainStatus {
    // Any Exception, whether from a read or from closing the reader, becomes READ_ERROR; the text
    // already appended stays in the sink.
    return try {
        // use closes the reader, and with it the stream, when the loop ends or when a read fails.
        BufferedReader(InputStreamReader(input, Charsets.UTF_8), 8192).use { reader ->
            val chunk = CharArray(8192)
            // null means keep reading; the loop ends as soon as any terminal status is assigned.
            var status: DrainStatus? = null
            while (status == null) {
                // The length is read under the sink's lock before each read, so once the cap is
                // reached the loop stops without reading again.
                val length = synchronized(sink) { sink.length }
                if (length >= MAX_CAPTURE_CHARS) {
                    status = DrainStatus.CAPPED
                    continue
                }
                // Blocks until data arrives or the stream ends; a read failure, such as teardown
                // closing the pipe, goes to the catch as READ_ERROR.
                val n = reader.read(chunk, 0, chunk.size)
                if (n < 0) {
                    status = DrainStatus.EOF
                    continue
                }
                val hitCap = synchronized(sink) {
                    // Example: with 255_000 chars held and n = 8192, avail is 1_000, so 1_000
                    // chars are kept and the status is CAPPED. If n equals avail exactly,
                    // everything is appended and the next iteration sees the full sink.
                    val avail = MAX_CAPTURE_CHARS - sink.length
                    if (n > avail) {
                        sink.append(chunk, 0, avail)
                        true
                    } else {
                        sink.append(chunk, 0, n)
                        false
                    }
                }
                if (hitCap) status = DrainStatus.CAPPED
            }
            status
        }
    } catch (e: Exception) {
        // A torn stream therefore shows up as a truncated result, never as an exception from the
        // helper.
        DrainStatus.READ_ERROR
    }
}

/** Return the captured text, appending a truncation marker when the stream was cut. */
internal fun capped(sink: StringBuilder, truncated: Boolean): String {
    // Reads under the sink's lock because an abandoned helper may still be appending. "abc" with
    // truncated = true becomes "abc\n[truncated]".
    val s = snapshot(sink)
    return if (truncated) "$s\n[truncated]" else s
}
