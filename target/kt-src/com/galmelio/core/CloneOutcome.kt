/*
 * Sealed, so a `when` over a CloneOutcome can cover every case without an else branch. Success,
 * VerifyUnknown and VerifyFailed each carry the dual user id involved. TargetMismatch records both
 * expected and found values so the difference can be reported.
 */
package com.galmelio.core

// Outcome of a clone operation.
// - Success: clone verified for the dual user dualId
// - NoDual / InvalidPackage: target preconditions failed
// - InstallFailed / ChannelError / VerifyUnknown / VerifyFailed /
//   TargetMismatch: failure states
sealed interface CloneOutcome {
    data class Success(val dualId: Int) : CloneOutcome

    // target preconditions
    data object NoDual : CloneOutcome
    /**
     * Keeps the rejected package name so the failure can be reported.
     */
    data class InvalidPackage(val pkg: String) : CloneOutcome

    // install step failed
    data class InstallFailed(val detail: String) : CloneOutcome

    // command channel failed
    data class ChannelError(val detail: String) : CloneOutcome

    // --- failure states ---
    // verification could not determine whether the clone is present
    data class VerifyUnknown(val dualId: Int, val detail: String = "") : CloneOutcome

    // verification ran and did not confirm the clone for dualId
    data class VerifyFailed(val dualId: Int) : CloneOutcome

    // the dual user found differs from the expected one (id and/or serial)
    data class TargetMismatch(
        val expectedId: Int,
        val actualId: Int,
        val expectedSerial: Int?,
        val actualSerial: Int?,
    ) : CloneOutcome
}
