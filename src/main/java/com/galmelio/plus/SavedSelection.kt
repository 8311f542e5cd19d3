package com.galmelio.plus

/**
 * Plain persisted value for a clone selection. Storage is line-based text, see
 * [serializeSelection] and [parseSelection].
 */
data class SavedSelection(
    val schema: Int = SELECTION_SCHEMA,
    val source: String = SELECTION_SOURCE_MANUAL,
    /** Target user id the selection is bound to (e.g. 10). Invalid/<=0 => unbound. */
    val knownTargetId: Int = -1,
    /** Target user serial the selection is bound to, when known. */
    val knownTargetSerial: Int? = null,
    val selectedPackages: Set<String> = emptySet(),
    val savedAtMs: Long = 0L,
)
