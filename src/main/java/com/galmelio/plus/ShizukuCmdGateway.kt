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
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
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
            // A null from awaitBounded after 60_000 ms is reported as timedOut and drops the
            // binding.
            val result = when (val reply = awaitBounded(60_000L) {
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
