/*
 * Models a managed-list load as a known package set or one of two Unknown cases, matchable
 * together through Unknown or separately.
 */
package com.galmelio.plus

/** Three-way distinguishable outcome of a managed-list load attempt. */
sealed interface LoadResult {
    /** The loaded list of [packages]. */
    data class Known(val packages: Set<String>) : LoadResult

    /** No usable list was loaded. */
    sealed interface Unknown : LoadResult
    data object Unavailable : Unknown
    data object Corrupt : Unknown
}
