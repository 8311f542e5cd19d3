/*
 * Runs shell commands through a binder service hosted by Shizuku, guarding each call with
 * preflight checks, a one-time legacy cleanup and a cached binding. run moves to the IO
 * dispatcher, validates the command, pings Shizuku, then checks permission and version, gets a
 * binder from boundBinder and sends the command in transactExec. The binder and its bind request
 * are cached as a pair under bindMutex. The pair is dropped when the binder dies, a call times
 * out, a call fails, or shouldDropCachedBinding flags the result. close, releaseBinding and
 * abandon tear the binding down; abandon never suspends.
 */
package com.galmelio.plus

import android.content.ComponentName
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.IBinder
import android.os.Parcel
import android.os.Process
import com.galmelio.core.CmdGateway
import com.galmelio.core.CmdResult
import com.galmelio.core.Privilege
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import rikka.shizuku.Shizuku

/**
 * Each nullable constructor argument replaces a real Shizuku-backed default. The defaults are
 * resolved lazily below, so the Shizuku API is only touched on first use.
 */
class ShizukuCmdGateway(
    private val packageName: String,
    private val serviceClassName: String = GalaxyExecService::class.java.name,
    private val bindTimeoutMs: Long = 10_000L,
    private val bindDriver: ShizukuBindDriver? = null,
    private val cleanupScope: CoroutineScope? = null,
    private val uidProvider: (() -> Int)? = null,
    private val legacyCleaner: ShizukuLegacyCleaner? = null,
    private val preflightPing: (() -> Boolean)? = null,
    private val preflightPermission: (() -> Boolean)? = null,
    private val preflightVersion: (() -> Int)? = null,
) : CmdGateway {
    override val privilege: Privilege = Privilege.SHELL

    /**
     * The real driver is built on the first bind. Its uid defaults to this process's own uid.
     */
    private val resolvedDriver: ShizukuBindDriver by lazy {
        bindDriver ?: RealShizukuBindDriver(
            packageName = packageName,
            serviceClassName = serviceClassName,
            uidProvider = uidProvider ?: { Process.myUid() },
        )
    }

    /**
     * Resolved lazily; scheduleDeferredCleanup catches any exception thrown by this first access.
     */
    private val resolvedCleanupScope: CoroutineScope by lazy {
        cleanupScope ?: shizukuCleanupScope
    }

    private val resolvedLegacyCleaner: ShizukuLegacyCleaner by lazy {
        legacyCleaner ?: RealShizukuLegacyCleaner(packageName, serviceClassName)
    }

    private val resolvedPreflightPing: () -> Boolean by lazy {
        preflightPing ?: { Shizuku.pingBinder() }
    }

    private val resolvedPreflightPermission: () -> Boolean by lazy {
        preflightPermission ?: { Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED }
    }

    private val resolvedPreflightVersion: () -> Int by lazy {
        preflightVersion ?: { Shizuku.getVersion() }
    }
    private val legacyCleanupMutex = Mutex()
    /**
     * Becomes true only after removeLegacy returns normally, so a failed cleanup is retried on the
     * next run.
     */
    private val legacyCleanupComplete = AtomicBoolean(false)
    /**
     * cachedBinder and cachedRequest are set and cleared together, under bindMutex or by abandon's
     * tryLock.
     */
    private var cachedBinder: IBinder? = null
    private var cachedRequest: ShizukuBindDriver.Request? = null
    private val bindMutex = Mutex()
    /**
     * Set by close or abandon and never reset; once set, every later bind throws.
     */
    private val closed = AtomicBoolean(false)
    private val deferredCleanupScheduled = AtomicBoolean(false)

    /**
     * Cancellation is rethrown at each step so it propagates instead of becoming a result. Other
     * exceptions become results: a failing ping maps to noBinder, and a failing permission or
     * version check maps to remoteFailed with the message or class name.
     */
    override suspend fun run(cmd: String): CmdResult = withContext(Dispatchers.IO) {
        badRequestForCommand(cmd)?.let { return@withContext it }
        val pingOk = try {
            resolvedPreflightPing()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            return@withContext ShizukuExecErrors.noBinder()
        }
        if (!pingOk) return@withContext ShizukuExecErrors.noBinder()
        val permitted = try {
            resolvedPreflightPermission()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            return@withContext ShizukuExecErrors.remoteFailed(e.message ?: e.javaClass.simpleName)
        }
        if (!permitted) return@withContext ShizukuExecErrors.notAuthorized()
        val version = try {
            resolvedPreflightVersion()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            return@withContext ShizukuExecErrors.remoteFailed(e.message ?: e.javaClass.simpleName)
        }
        // The legacy cleanup gate only runs on Shizuku version 10 or newer.
        if (version >= 10) {
            // The gate runs before the support check. For version 10 or newer, a failed cleanup
            // returns legacyCleanupFailed first. Version 9 skips the gate and goes straight to
            // isSupportedShizukuVersion.
            checkLegacyCleanupGate()?.let { return@withContext it }
        }
        if (!isSupportedShizukuVersion(version)) {
            return@withContext ShizukuExecErrors.unsupportedVersion(version)
        }
        val bound = try {
            boundBinder()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            return@withContext ShizukuExecErrors.bindFailed(e.message ?: e.javaClass.simpleName)
        } ?: return@withContext ShizukuExecErrors.bindFailed("null binder")
        transactExec(bound, cmd)
    }

    /**
     * The whole body holds bindMutex, so concurrent callers queue. A caller that waits reuses the
     * binder cached by the one before it instead of binding again. A dead cached binder is dropped
     * and a fresh bind is started.
     */
    internal suspend fun boundBinder(): BoundBinder? = bindMutex.withLock {
        if (closed.get()) {
            dropBindingLocked()
            throw IllegalStateException("shizuku gateway closed")
        }
        cachedBinder?.let { binder ->
            if (binder.isBinderAlive) {
                cachedRequest?.let { request -> return@withLock BoundBinder(binder, request) }
            } else {
                dropBindingLocked()
            }
        }
        val deferred = CompletableDeferred<IBinder>()
        // The callback completes the deferred. A result with neither a binder nor an exception
        // still fails, as "bind failed".
        val request = resolvedDriver.send { result ->
            val binder = result.getOrNull()
            if (binder != null) {
                deferred.complete(binder)
            } else {
                deferred.completeExceptionally(
                    result.exceptionOrNull() ?: IllegalStateException("bind failed")
                )
            }
        }
        try {
            // With the default of 10_000, a timeout throws "bind timed out after 10000ms".
            val binder = withTimeoutOrNull(bindTimeoutMs) { deferred.await() }
                ?: throw IllegalStateException("bind timed out after ${bindTimeoutMs}ms")
            // close or abandon may set closed while this waits. Checking again keeps a binder from
            // being cached after shutdown.
            if (closed.get()) throw IllegalStateException("shizuku gateway closed during bind")
            cachedRequest = request
            cachedBinder = binder
            BoundBinder(binder, request)
        } catch (e: Throwable) {
            try {
                request.release()
            } catch (releaseErr: RuntimeException) {
                if (releaseErr is CancellationException) throw releaseErr
            }
            throw e
        }
    }

    /**
     * Returns null to let run continue. A failure with no detail is reported as "unknown".
     */
    internal suspend fun checkLegacyCleanupGate(): CmdResult? {
        val outcome = ensureLegacyCleanupDone()
        return if (outcome.completed) {
            null
        } else {
            ShizukuExecErrors.legacyCleanupFailed(outcome.failureDetail ?: "unknown")
        }
    }

    /**
     * The lock-free check is a fast path. The check is repeated under the mutex so removeLegacy
     * never runs in two callers at once and never runs again after it succeeds.
     */
    internal suspend fun ensureLegacyCleanupDone(): LegacyCleanupOutcome {
        if (legacyCleanupComplete.get()) {
            return LegacyCleanupOutcome(completed = true, failureDetail = null)
        }
        return legacyCleanupMutex.withLock {
            if (legacyCleanupComplete.get()) {
                LegacyCleanupOutcome(completed = true, failureDetail = null)
            } else {
                try {
                    resolvedLegacyCleaner.removeLegacy()
                    legacyCleanupComplete.set(true)
                    LegacyCleanupOutcome(completed = true, failureDetail = null)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    LegacyCleanupOutcome(
                        completed = false,
                        failureDetail = e.message ?: e.javaClass.simpleName,
                    )
                }
            }
        }
    }

    internal fun isLegacyCleanupCompleteForTest(): Boolean = legacyCleanupComplete.get()

    private suspend fun transactExec(bound: BoundBinder, cmd: String): CmdResult {
        return try {
            // Drops only if the cache still holds this exact pair, so a newer binding made by
            // another caller survives.
            if (!bound.binder.isBinderAlive) {
                bindMutex.withLock { dropBindingIfSameLocked(bound.binder, bound.request) }
                return ShizukuExecErrors.binderDead()
            }
            // A null from awaitBounded after EXEC_TIMEOUT_MS is reported as timedOut and drops the
            // binding.
            val result = when (val reply = awaitBounded(ShizukuExecProtocol.EXEC_TIMEOUT_MS) {
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                try {
                    data.writeString(cmd)
                    // Transaction code 1 runs the command; the reply carries a code and two strings.
                    bound.binder.transact(1, data, reply, 0)
                    // The reply is read as an int, then two strings; these reads must stay in this
                    // order.
                    decodeExecReplyNullable(reply.readInt(), reply.readString(), reply.readString())
                } finally {
                    // Both parcels are recycled in finally, even when transact throws.
                    reply.recycle()
                    data.recycle()
                }
            }) {
                null -> {
                    bindMutex.withLock { dropBindingIfSameLocked(bound.binder, bound.request) }
                    ShizukuExecErrors.timedOut()
                }
                else -> reply
            }
            // Some decoded results still make the cached binding unusable; shouldDropCachedBinding
            // decides which ones.
            if (shouldDropCachedBinding(result)) {
                bindMutex.withLock { dropBindingIfSameLocked(bound.binder, bound.request) }
            }
            result
        } catch (e: CancellationException) {
            throw e
        } catch (e: InterruptedException) {
            // Clears the thread's interrupt flag. The error is then handled like any other failure
            // after dispatch.
            Thread.interrupted()
            bindMutex.withLock { dropBindingIfSameLocked(bound.binder, bound.request) }
            mapPostDispatchError(e)
        } catch (e: Exception) {
            bindMutex.withLock { dropBindingIfSameLocked(bound.binder, bound.request) }
            mapPostDispatchError(e)
        }
    }

    /**
     * Callers must hold bindMutex. The fields are cleared before release, so a throwing release
     * still leaves no cache, and its exception is swallowed.
     */
    private fun dropBindingLocked() {
        val request = cachedRequest
        cachedBinder = null
        cachedRequest = null
        if (request != null) {
            try {
                request.release()
            } catch (_: Exception) {
            }
        }
    }

    internal fun dropBindingIfSameLocked(binder: IBinder, request: ShizukuBindDriver.Request) {
        // Uses reference identity, not equals, for both the binder and the request.
        if (cachedBinder === binder && cachedRequest === request) {
            dropBindingLocked()
        }
    }

    internal suspend fun hasCachedBindingForTest(): Boolean = bindMutex.withLock {
        cachedBinder != null
    }

    internal fun isClosedForTest(): Boolean = closed.get()

    /**
     * Drops the binding without closing the gateway, so the next run binds again.
     */
    suspend fun releaseBinding() = bindMutex.withLock { dropBindingLocked() }

    suspend fun close() {
        // Set before taking the lock. A bind already holding the lock then fails the closed check
        // after its await instead of caching.
        closed.set(true)
        bindMutex.withLock { dropBindingLocked() }
    }

    fun abandon() {
        // Returns at once if close or an earlier abandon already set closed.
        if (!closed.compareAndSet(false, true)) return
        if (bindMutex.tryLock()) {
            try {
                dropBindingLocked()
            } finally {
                bindMutex.unlock()
            }
        } else {
            // The lock is busy, for example during a bind, so the drop is handed to a coroutine.
            scheduleDeferredCleanup()
        }
    }

    private fun scheduleDeferredCleanup() {
        if (!deferredCleanupScheduled.compareAndSet(false, true)) return
        val scope = try {
            resolvedCleanupScope
        } catch (_: Exception) {
            return
        }
        try {
            scope.launch {
                try {
                    // Waits up to bindTimeoutMs plus 5_000, which is 15_000 ms by default. That
                    // outlasts a bind holding the lock for its full timeout.
                    withTimeoutOrNull(bindTimeoutMs + 5_000L) {
                        bindMutex.withLock { dropBindingLocked() }
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                }
            }
        } catch (_: Exception) {
            // Clears the flag when launch itself throws.
            deferredCleanupScheduled.set(false)
        }
    }
}

/*
 * Holds the pure helpers of the Shizuku shell transport. On the service side, handleExecRequest
 * admits only the one expected application uid, then validates the command through
 * badRequestForCommand, then runs the supplied exec and turns any thrown Exception into a result.
 * Replies cross as the (exit, out, err) triple of encodeExecReply, so the client side rebuilds a
 * CmdResult with decodeExecReply or decodeExecReplyNullable and recovers only the truncated flag,
 * from the marker text. Results flagged transportUnknown make shouldDropCachedBinding discard the
 * cached binding.
 */
/**
 * Seams of the Shizuku `/system/bin/sh` transport: caller-identity policy,
 * request validation, reply encoding and error mapping.
 */
// ---------------------------------------------------------------------------
// Android application-UID policy
// ---------------------------------------------------------------------------

/** Android per-user UID range: uid = userId * UID_PER_USER_RANGE + appId. */
internal const val UID_PER_USER_RANGE = 100_000

/** First regular-application appId (< 10000 = system/reserved UIDs). */
internal const val AID_APP_START = 10_000

/** Last regular-application appId. */
internal const val AID_APP_LAST = 19_999

/**
 * Yields the per-user app id. For example, uid 1010123 gives 10123 (user 10). A negative uid gives
 * a negative remainder, which is why isApplicationUid checks uid >= 0 first.
 */
internal fun appIdOf(uid: Int): Int = uid % UID_PER_USER_RANGE

/** The user id a uid belongs to, e.g. uid 1010123 gives user 10. */
internal fun userIdFromUid(uid: Int): Int = uid / UID_PER_USER_RANGE

/** A regular-application UID: its per-user app id lies in
 *  `AID_APP_START (10000)` ..= `AID_APP_LAST (19999)`. Negative uids are
 *  rejected. */
internal fun isApplicationUid(uid: Int): Boolean =
    uid >= 0 && appIdOf(uid) in AID_APP_START..AID_APP_LAST

/** Returns [resolved] when it is an application uid, otherwise -1, which no
 *  caller can ever match. */
internal fun resolveExpectedAppUid(resolved: Int): Int =
    if (!isApplicationUid(resolved)) -1 else resolved

/**
 * Allow-iff `callingUid == expectedAppUid` and the expectation is an
 * application uid. A -1 or non-application expectation rejects every request.
 */
internal fun isAllowedCaller(callingUid: Int, expectedAppUid: Int): Boolean =
    callingUid == expectedAppUid && isApplicationUid(expectedAppUid)

/** Prefix of the per-caller exec-service tag. */
internal const val GALAXY_EXEC_TAG_PREFIX = "GalmeLioExec-v1-u"

/**
 * Appends the uid in decimal to a fixed prefix, so distinct uids give distinct tags. For example,
 * 10123 gives "GalmeLioExec-v1-u10123".
 */
internal fun galaxyExecServiceTag(callerUid: Int): String =
    GALAXY_EXEC_TAG_PREFIX + callerUid

/** The older, caller-independent exec-service tag. Internal label → never
 *  localized. */
internal const val LEGACY_GALAXY_EXEC_TAG = "GalmeLioExec-v1"

/** Extra time allowed for Shizuku cleanup work. */
private const val SHIZUKU_CLEANUP_MARGIN_MS = 5_000L

/** Connection used only to address legacy services during cleanup; it ignores
 *  every callback. */
internal val legacyCleanupNoOpConnection = object : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {}

    override fun onServiceDisconnected(name: ComponentName?) {}
}

/** Background scope for Shizuku cleanup; one failing job does not cancel the
 *  others. */
private val shizukuCleanupScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

// ---------------------------------------------------------------------------
// Request validation and reply encoding
// ---------------------------------------------------------------------------

/** Flattens a result into the (exit, out, err) reply triple. */
internal fun encodeExecReply(res: CmdResult): Triple<Int, String, String> =
    Triple(res.exit, res.out, res.err)

/** Rebuilds a result from a reply; it counts as truncated when either stream
 *  carries the truncation marker. */
internal fun decodeExecReply(exit: Int, out: String, err: String): CmdResult =
    CmdResult(
        exit,
        out,
        err,
        out.contains("[truncated]") || err.contains("[truncated]"),
    )

/**
 * Returns null when the command is acceptable so far. Null, empty or whitespace-only input gets an
 * exit-1 result instead.
 */
internal fun badRequestForBlankCommand(raw: String?): CmdResult? =
    if (raw != null && !raw.isBlank()) null
    else CmdResult(1, "", "bad request: blank command")

/** Returns a bad-request result for a blank or over-long command, else null. */
internal fun badRequestForCommand(raw: String?): CmdResult? {
    // The blank check runs before the length check, so a long all-space command is reported as
    // blank.
    badRequestForBlankCommand(raw)?.let { return it }
    if (raw == null) return CmdResult(1, "", "bad request: blank command")
    // The limit counts UTF-16 chars: 4096 chars pass and 4097 are rejected with both lengths in
    // the message.
    if (raw.length > ShizukuExecProtocol.MAX_CMD_CHARS) {
        return CmdResult(
            1,
            "",
            "bad request: command too long (length ${raw.length} > ${ShizukuExecProtocol.MAX_CMD_CHARS})",
        )
    }
    return null
}

/** A missing reply string means the reply was lost, so the outcome is unknown. */
internal fun decodeExecReplyNullable(exit: Int, out: String?, err: String?): CmdResult =
    if (out != null && err != null) decodeExecReply(exit, out, err)
    else ShizukuExecErrors.transportUnknown(
        "null reply string (exit=$exit, outNull=${out == null}, errNull=${err == null})",
    )

/**
 * The err text ends with the truncation marker, so a client decoding this reply through
 * decodeExecReply still sees truncated = true even though the triple carries no flags.
 */
internal fun servicePostSpawnFailure(e: Exception): CmdResult = CmdResult(
    exit = 1,
    out = "",
    err = "service exec failed: ${e.message ?: e.javaClass.simpleName}\n[truncated]",
    truncated = true,
    transportUnknown = true,
)

internal fun serviceInterruptedFailure(e: InterruptedException): CmdResult = CmdResult(
    exit = 1,
    out = "",
    err = "service exec failed: interrupted: ${e.message ?: e.javaClass.simpleName}\n[truncated]",
    truncated = true,
    transportUnknown = true,
)

/**
 * True only for results carrying the flag: ShizukuExecErrors.transportUnknown,
 * mapPostDispatchError and the two service failure builders above.
 */
internal fun shouldDropCachedBinding(result: CmdResult): Boolean = result.transportUnknown

/** Service-side request handling: caller check, command validation, then [exec].
 *  Failures thrown by [exec] become results; an interrupt is restored. */
internal fun handleExecRequest(
    callingUid: Int,
    expectedAppUid: Int,
    rawCmd: String?,
    exec: (String) -> CmdResult,
): CmdResult {
    // The caller check comes before validation, so a foreign caller gets the same denial whatever
    // command it sends.
    if (!isAllowedCaller(callingUid, expectedAppUid)) {
        return CmdResult(1, "", ShizukuExecProtocol.DENIED_FOREIGN_CALLER)
    }
    badRequestForCommand(rawCmd)?.let { return it }
    if (rawCmd.isNullOrBlank()) return CmdResult(1, "", "bad request: blank command")
    if (rawCmd.length > ShizukuExecProtocol.MAX_CMD_CHARS) {
        return CmdResult(
            1,
            "",
            "bad request: command too long (length ${rawCmd.length} > ${ShizukuExecProtocol.MAX_CMD_CHARS})",
        )
    }
    // Here rawCmd is non-null, non-blank and at most MAX_CMD_CHARS long.
    return try {
        exec(rawCmd)
    } catch (e: InterruptedException) {
        // Re-sets the thread's interrupt status, which is cleared when InterruptedException is
        // thrown, so code further up can still see the interrupt.
        Thread.currentThread().interrupt()
        serviceInterruptedFailure(e)
    } catch (e: Exception) {
        // Only Exception subclasses are caught; an Error thrown by exec propagates to the caller.
        servicePostSpawnFailure(e)
    }
}

/** Cancellation propagates; any other error after dispatch leaves the outcome
 *  unknown. */
internal fun mapPostDispatchError(e: Exception): CmdResult {
    // Rethrows cancellation so a cancelled coroutine stops instead of turning into a result. Every
    // other exception becomes a transportUnknown result carrying its message, or the class name
    // when the message is null.
    if (e is CancellationException) throw e
    if (e is InterruptedException) {
        return ShizukuExecErrors.transportUnknown(e.message ?: e.javaClass.simpleName)
    }
    return ShizukuExecErrors.transportUnknown(e.message ?: e.javaClass.simpleName)
}

// ---------------------------------------------------------------------------
// Bounded-concurrency gate
// ---------------------------------------------------------------------------

/** Upper bound on concurrently executing service exec calls. Beyond the cap:
 *  BUSY result. */
internal const val SERVICE_EXEC_MAX_CONCURRENT = 4

/** Shared instance — every consumer must acquire from the SAME counter. */
internal val serviceExecGate = ServiceExecGate()

/**
 * For example, 12 is rejected and 13 or later is accepted; the bound equals
 * ShizukuExecProtocol.MIN_SHIZUKU_VERSION.
 */
internal fun isSupportedShizukuVersion(version: Int): Boolean = version >= 13
