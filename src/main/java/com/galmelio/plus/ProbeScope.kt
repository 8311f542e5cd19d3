package com.galmelio.plus

/**
 * Probe scope selector: which privilege channels are probed.
 */
enum class ProbeScope { FULL, ROOT_ONLY, SHIZUKU_ONLY, NONE }
