/*
 * Immutable record of one launch inventory query; unknown() builds the all-default instance, and
 * the data-class copy can derive tagged variants from it.
 */
package com.galmelio.plus

/**
 * Tag describing a launch inventory snapshot. Default [InventorySnapshot.unknown]
 * has an empty source, targetId -1, no serial, time 0, UNKNOWN freshness and count 0.
 */
data class InventorySnapshot(
    val source: String = "",
    val targetId: Int = -1,
    val targetSerial: Int? = null,
    val queryTimeMs: Long = 0L,
    val freshness: InventoryFreshness = InventoryFreshness.UNKNOWN,
    val count: Int = 0,
) {
    companion object {
        /** Snapshot with all default values. */
        fun unknown(): InventorySnapshot = InventorySnapshot()
    }
}
