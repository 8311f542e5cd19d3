package com.galmelio.core

/** Result of probing which privilege channels are available. */
data class ProbeResult(
    val level: Privilege,
    val hasShizuku: Boolean,
    val hasRoot: Boolean,
    /** Detected dual-space user id, or -1 if none / not probed. */
    val dualUserId: Int = -1
)
