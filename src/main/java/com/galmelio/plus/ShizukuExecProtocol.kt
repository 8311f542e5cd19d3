/*
 * Holds constants that both ends of the exec transport must agree on: the transaction codes,
 * timeouts, the command length limit and the denial text.
 */
package com.galmelio.plus

/**
 * Values shared between the provider and the Shizuku UserService.
 */
object ShizukuExecProtocol {
    /** Version of the exec UserService. */
    const val SERVICE_VERSION = 6
    const val MIN_USERSERVICE_VERSION = 10

    /** AIDL transaction code for exec(...). */
    const val TRANSACTION_EXEC = 1

    /** Transaction code for destroy(). */
    const val TRANSACTION_DESTROY = 16_777_115

    /** Outer client-side timeout for the whole exec round-trip. */
    const val EXEC_TIMEOUT_MS: Long = 60_000

    /** Bound on waiting for the service binder, below the outer timeout. */
    const val BIND_TIMEOUT_MS: Long = 10_000

    /** Longest accepted command. Over-long requests are a BAD_REQUEST, never
     *  silently truncated. */
    const val MAX_CMD_CHARS = 4 * 1024

    /**
     * handleExecRequest returns this as err with exit 1 when the calling uid fails
     * isAllowedCaller.
     */
    const val DENIED_FOREIGN_CALLER = "denied: foreign caller"

    /** Oldest supported Shizuku version. */
    const val MIN_SHIZUKU_VERSION = 13
}
