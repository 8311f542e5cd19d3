/*
 * Holds one app's identity and display data.
 */
package com.galmelio.plus

/** One installed app of a source user. */
data class SourceAppEntry(
    val packageName: String,
    val label: String,
    val sourceSerial: Int,
    val isSystemApp: Boolean,
) {
    /**
     * Recomputed on each access. For example, serial 10 and "com.example.app" give
     * "10:com.example.app".
     */
    val appKey: String
        get() = sourceAppKey(sourceSerial, packageName)
}
