package com.galmelio.plus

/**
 * The observed effect of the BBC package-list injection.
 */
sealed interface BbcEffectStatus {
    /** The effect has been confirmed with the given value. */
    data class Confirmed(val value: Boolean) : BbcEffectStatus

    /** A value is expected but has not been confirmed yet. */
    data object Provisional : BbcEffectStatus

    /** The effect cannot be determined. */
    data object Unknown : BbcEffectStatus
}
