package com.galmelio.plus

/**
 * Whether the legacy cleanup completed and, when it did not, a description of what failed.
 */
data class LegacyCleanupOutcome(
    val completed: Boolean,
    val failureDetail: String?,
)
