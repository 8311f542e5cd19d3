/*
 * Holds the pure helpers of the Shizuku shell transport. On the service side, handleExecRequest
 * admits only the one expected application uid, then validates the command through
 * badRequestForCommand, then runs the supplied exec and turns any thrown Exception into a result.
 * Replies cross as the (exit, out, err) triple of encodeExecReply, so the client side rebuilds a
 * CmdResult with decodeExecReply or decodeExecReplyNullable and recovers only the truncated flag,
 * from the marker text. Results flagged transportUnknown make shouldDropCachedBinding discard the
 * cached binding.
 */
package com.galmelio.plus

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

import com.galmelio.core.CmdResult

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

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
private val legacyCleanupNoOpConnection = object : ServiceConnection {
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
