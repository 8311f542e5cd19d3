/*
 * Holds a command's exit code and fully buffered output. Its three transport flags are separate
 * fields, and more than one can be set at once.
 */
package com.galmelio.core

// Result of a shell command: exit code, stdout, stderr and transport flags.
// truncated: output was cut short.
// timedOut: the call ran past its wall-clock limit.
data class CmdResult(
    val exit: Int,
    val out: String,
    val err: String,
    val truncated: Boolean = false,
    val timedOut: Boolean = false,
    // true when the transport cannot tell whether the command completed
    val transportUnknown: Boolean = false,
) {
    // aliases
    val exitCode: Int get() = exit

    /**
     * Alias that returns out unchanged.
     */
    val stdout: String get() = out

    val stderr: String get() = err
}
