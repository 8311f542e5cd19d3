package com.galmelio.core

/** Packages listed for the dual user, a serial change seen on the fresh target, or no trusted answer. */
sealed interface ListClonedResult {
    data class Ok(val packages: List<String>) : ListClonedResult

    data class SerialBreach(val fresh: VerifiedTarget, val reason: String) : ListClonedResult

    data object Unknown : ListClonedResult
}
