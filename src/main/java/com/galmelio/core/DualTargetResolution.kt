package com.galmelio.core

/** Strict dual-target lookup: Unknown carries why the channels could not decide. */
sealed interface DualTargetResolution {
    data class Confirmed(val target: VerifiedDualTarget) : DualTargetResolution

    /** The dual user is confirmed but no single serial was found. */
    data class SerialUnavailable(val userId: Int, val parentId: Int) : DualTargetResolution

    data class Unknown(val reason: String) : DualTargetResolution

    data object Absent : DualTargetResolution
}
