/*
 * Builds each fixed failure result fresh on every call, always with exit 1 and empty out. Only
 * transportUnknown sets the transportUnknown flag, which is what makes shouldDropCachedBinding
 * drop the binding. Only timedOut sets timedOut.
 */
package com.galmelio.plus

import com.galmelio.core.CmdResult

/**
 * Fixed, user-visible error results for `/system/bin/sh` exec failures.
 * English-only, no identifiers/paths/commands beyond what the user typed.
 */
internal object ShizukuExecErrors {
    /**
     * No binder is available, so no request has been sent.
     */
    fun noBinder(): CmdResult = CmdResult(
        exit = 1,
        out = "",
        err = "shizuku: binder not connected (install/start Shizuku first)",
    )

    fun binderDead(): CmdResult = CmdResult(
        exit = 1,
        out = "",
        err = "shizuku: binder died mid-call",
    )

    fun notAuthorized(): CmdResult = CmdResult(
        exit = 1,
        out = "",
        err = "shizuku: not authorized (grant access in Shizuku manager)",
    )

    /**
     * The detail is appended verbatim after the fixed prefix.
     */
    fun bindFailed(detail: String): CmdResult {
        return CmdResult(
            exit = 1, out = "",
            err = "shizuku: bind failed: $detail",
        )
    }

    /** Failure to reach the remote exec service. */
    fun remoteFailed(detail: String): CmdResult {
        return CmdResult(
            exit = 1, out = "",
            err = "shizuku: remote exec failed: $detail",
        )
    }

    /** Shizuku older than v13. */
    fun unsupportedVersion(version: Int): CmdResult {
        return CmdResult(
            exit = 1, out = "",
            err = "shizuku: unsupported Shizuku version $version " +
                "(requires v13+; update Shizuku to v13 or newer)",
        )
    }

    /** The legacy exec service could not be cleaned up. */
    fun legacyCleanupFailed(detail: String): CmdResult {
        return CmdResult(
            exit = 1, out = "",
            err = "shizuku: legacy cleanup failed: $detail",
        )
    }

    /** Transport lost in an ambiguous state: the remote exec MAY already have
     *  run. Results carrying this flag make the cached binding be dropped. */
    fun transportUnknown(detail: String): CmdResult {
        // Unlike the other failures, this one leaves open whether the command ran, so callers must
        // not assume it is safe to retry as if nothing happened.
        return CmdResult(
            exit = 1, out = "",
            err = "shizuku: transport unknown (reply lost, may have executed): $detail",
            transportUnknown = true,
        )
    }

    /** The exec round-trip exceeded the client-side timeout. */
    fun timedOut(): CmdResult = CmdResult(
        exit = 1,
        out = "",
        err = "shizuku: exec timed out after ${ShizukuExecProtocol.EXEC_TIMEOUT_MS}ms",
        timedOut = true,
    )

    /** The service exec concurrency limit is reached. */
    fun serviceBusy(): CmdResult = CmdResult(
        exit = 1,
        out = "",
        err = "resource exhausted: service exec concurrency limit " +
            "(max=$SERVICE_EXEC_MAX_CONCURRENT)",
    )
}
