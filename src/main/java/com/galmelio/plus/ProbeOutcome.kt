package com.galmelio.plus

/**
 * Root / Shizuku 探测结果。
 */
data class ProbeOutcome(val hasRoot: Boolean, val hasShizuku: Boolean)
