package com.galmelio.core

/** Lenient dual-target lookup, where every channel failure is NoDual. */
sealed interface DualTargetResult {
    data class Confirmed(val target: VerifiedDualTarget) : DualTargetResult

    data object NoDual : DualTargetResult

    data object SerialUnavailable : DualTargetResult
}
