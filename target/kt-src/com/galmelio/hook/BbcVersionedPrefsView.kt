/*
 * A presence check plus string-set and long lookups, each lookup taking a caller-supplied default.
 */
package com.galmelio.hook

/** Minimal prefs surface for a versioned BBC package read. */
internal interface BbcVersionedPrefsView {
    fun contains(key: String): Boolean

    fun getStringSet(key: String, defValue: Set<String>?): Set<String>?

    fun getLong(key: String, defValue: Long): Long
}
