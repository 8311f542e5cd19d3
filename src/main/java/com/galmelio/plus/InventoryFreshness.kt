/*
 * Three-state freshness tag stored in InventorySnapshot, defaulting to UNKNOWN.
 */
package com.galmelio.plus

/**
 * Freshness tag of an inventory snapshot. Default = UNKNOWN.
 */
enum class InventoryFreshness {
    FRESH,
    STALE,
    UNKNOWN,
}
