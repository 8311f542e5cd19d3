/*
 * Sorts command error text by its prefix into wall-clock timeouts and transport failures after
 * spawn. JvmName fixes the Java-visible class name to CmdGatewayKt. Matching uses a case-sensitive
 * startsWith, so text with leading spaces is not recognised.
 */
@file:JvmName("CmdGatewayKt")

package com.galmelio.core

// marker text for truncated output
const val TRUNCATION_MARKER = "[truncated]"

private const val SERVICE_TIMEOUT_PREFIX = "timeout after "

/**
 * For example, "shizuku: exec timed out after 30s" counts as a timeout.
 */
private const val SHIZUKU_TIMEOUT_PREFIX = "shizuku: exec timed out after "

private const val INTERRUPTED_PREFIX = "interrupted: "

private const val SERVICE_EXEC_FAILED_PREFIX = "service exec failed: "

/**
 * Any of these three prefixes makes isPostSpawnTransportText return true.
 */
private const val SU_FAILED_POST_SPAWN_PREFIX = "su failed post-spawn: "

// does an error text denote a service or Shizuku wall-clock timeout?
fun isServiceTimeoutText(err: String): Boolean =
    err.startsWith(SERVICE_TIMEOUT_PREFIX) ||
        err.startsWith(SHIZUKU_TIMEOUT_PREFIX)

// does an error text denote a transport failure after the command was spawned?
fun isPostSpawnTransportText(err: String): Boolean =
    err.startsWith(INTERRUPTED_PREFIX) ||
        err.startsWith(SERVICE_EXEC_FAILED_PREFIX) ||
        err.startsWith(SU_FAILED_POST_SPAWN_PREFIX)

// a write whose receipt cannot be trusted: timed out, transport lost, or failed after spawn
internal fun isUnknownAfterSend(res: CmdResult): Boolean =
    res.timedOut || res.transportUnknown || isServiceTimeoutText(res.err) || isPostSpawnTransportText(res.err)

private fun sendFault(slow: Boolean, transportLost: Boolean, postSpawn: Boolean): String = when {
    transportLost -> "transport lost"
    slow -> "service timeout"
    postSpawn -> "transport failed after spawn"
    else -> "timed out"
}

// the write's receipt is unknown and the package is still [state] ("absent"/"present") afterwards
internal fun writeTimeoutReverseDetail(
    state: String,
    op: String,
    slow: Boolean,
    transportLost: Boolean,
    postSpawn: Boolean,
    err: String,
): String = "$op receipt unknown (${sendFault(slow, transportLost, postSpawn)}); package $state on re-check" +
    if (err.isBlank()) "" else ": ${err.trim()}"

// the write's receipt is unknown and the re-check could not decide either
internal fun writeTimeoutDetail(
    probeDetail: String,
    slow: Boolean,
    transportLost: Boolean,
    postSpawn: Boolean,
    err: String,
): String = "receipt unknown (${sendFault(slow, transportLost, postSpawn)}); re-check unknown: $probeDetail" +
    if (err.isBlank()) "" else " (${err.trim()})"
