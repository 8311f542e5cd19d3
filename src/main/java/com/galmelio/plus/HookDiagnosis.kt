/*
 * Carries one hook verdict with its reported scopes; active is true only when the status is
 * ACTIVE.
 */
package com.galmelio.plus

/**
 * A hook verdict with the scopes it reported, the optional raw text and whether it
 * was obtained via the gateway.
 */
data class HookDiagnosis(
    val status: HookStatus,
    val scopes: Set<String> = emptySet(),
    val raw: String? = null,
    val viaGateway: Boolean = false,
) {
    val active: Boolean get() = status == HookStatus.ACTIVE
}
