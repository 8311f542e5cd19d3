/*
 * One boolean lookup by key, with a default supplied by the caller.
 */
package com.galmelio.hook

/** Minimal boolean prefs seam used to decide whether a BBC result list is padded. */
internal interface BbcInjectionPrefsView {
    fun getBoolean(key: String, defValue: Boolean): Boolean
}
