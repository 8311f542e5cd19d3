package com.galmelio.plus

/**
 * Last hook evidence the UI observed, with the time it was queried and the
 * optional marker time.
 */
data class HookEvidence(
    val status: HookStatus = HookStatus.UNKNOWN_NO_DIAGNOSTIC,
    val scopes: Set<String> = emptySet(),
    val queriedAtMs: Long = 0L,
    val markerTimeMs: Long? = null,
    val viaGateway: Boolean = false,
)
