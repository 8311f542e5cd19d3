package com.galmelio.core

/**
 * Possible outcomes of a refresh.
 * - [GroundTruth]: the target is verified.
 * - [TargetMoved]: the live user id no longer matches the trusted identity.
 * - [NoDual]: no dual profile is present any more.
 * - [Unknown]: the live status could not be determined.
 * - [ChannelError]: the refresh failed with an error.
 */
sealed interface RefreshOutcome {
    /** The live status could not be determined. */
    data class Unknown(val profiles: List<DualProfile>, val detail: String = "") : RefreshOutcome

    /** Verified ground truth; [cloned] may be null. */
    data class GroundTruth(
        val profiles: List<DualProfile>,
        val target: VerifiedTarget,
        val cloned: List<String>?
    ) : RefreshOutcome

    /** The refresh failed; [detail] explains why. */
    data class ChannelError(val detail: String) : RefreshOutcome

    /** The live user id no longer matches the verified identity. */
    data class TargetMoved(
        val profiles: List<DualProfile>,
        val liveTarget: VerifiedTarget,
        val detail: String = ""
    ) : RefreshOutcome

    /** No dual profile is present any more. */
    data class NoDual(val profiles: List<DualProfile>) : RefreshOutcome
}
