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
