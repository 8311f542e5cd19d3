/*
 * A probe yields either a list of installed names or a failure reason.
 */
package com.galmelio.plus

sealed interface DualProbeResult {
    data class Ok(val installed: List<String>) : DualProbeResult
    data class Failed(val reason: String) : DualProbeResult
}
