/*
 * The result of checking an uninstall: nothing left, leftover entries listed, or the probe itself
 * failed.
 */
package com.galmelio.plus

sealed interface UninstallVerifyOutcome {
    data object VerifiedEmpty : UninstallVerifyOutcome
    data class Residual(val remaining: List<String>) : UninstallVerifyOutcome
    data class ProbeFailed(val reason: String) : UninstallVerifyOutcome
}
