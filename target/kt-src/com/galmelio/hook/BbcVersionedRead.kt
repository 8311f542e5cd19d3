package com.galmelio.hook

/** One BBC prefs observation: packages, version, failure flag and the versions seen before/after the read. */
internal data class BbcVersionedRead(
    val packages: Set<String>?,
    val version: Long?,
    val failed: Boolean,
    val versionBefore: Long? = null,
    val versionAfter: Long? = null,
)
