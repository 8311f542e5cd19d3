/*
 * Holds the counters a warning flow started from and, once the warning is shown, the old set and a
 * fingerprint of the candidate set.
 */
package com.galmelio.plus

/** Bind one warning flow to its captured draft/guide state and the exact candidate it created. */
data class PolicyWarningBinding(
    val rev: Long,
    val draftVersion: Long,
    val freshGen: Long,
    val candidateFingerprint: String? = null,
    val warnedOld: Set<String>? = null,
    val warningDropped: Int = 0,
) {
    /**
     * Copies old into a new HashSet so later changes to the caller's set leave the record intact;
     * a null candidate resets the fingerprint to null.
     */
    fun withWarning(old: Set<String>, candidate: Set<String>?): PolicyWarningBinding =
        copy(
            warnedOld = HashSet(old),
            candidateFingerprint = candidate?.let(::candidateFingerprintFor),
        )
}
