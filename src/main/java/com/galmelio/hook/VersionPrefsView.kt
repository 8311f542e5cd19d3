package com.galmelio.hook

/** The policy version key of a prefs store, as [probeVersion] reads it. */
interface VersionPrefsView {
    fun containsVersion(): Boolean

    fun readVersion(defValue: Long): Long
}
