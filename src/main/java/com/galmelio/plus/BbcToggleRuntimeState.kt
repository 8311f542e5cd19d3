/*
 * Holds the last recorded toggle value, or null when unknown, together with the sequence of the
 * write that set it, and publishes a matching status through effectStatus. Sequences come from an
 * atomic counter. mark with a sequence applies only when that sequence is strictly newer than the
 * recorded one. mark without a sequence replaces the value and keeps the recorded sequence.
 */
package com.galmelio.plus

import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class BbcToggleRuntimeState(
    initialConfirmed: Boolean? = null
) {
    private data class MarkedState(val sequence: Long, val value: Boolean?)

    private val sequence = AtomicLong(0L)
    private val state = AtomicReference(MarkedState(0L, initialConfirmed))

    /**
     * Stays Provisional until the first accepted mark, even when initialConfirmed is given.
     */
    private val _effectStatus = MutableStateFlow<BbcEffectStatus>(BbcEffectStatus.Provisional)
    val effectStatus: StateFlow<BbcEffectStatus> = _effectStatus.asStateFlow()

    val confirmedOrUnknown: Boolean? get() = state.get().value

    fun nextSequence(): Long = sequence.incrementAndGet()

    fun latestSequence(): Long = sequence.get()

    fun mark(outcome: BbcWriteOutcome, sequence: Long): Boolean = applyOutcome(outcome, sequence)

    fun mark(outcome: BbcWriteOutcome): Boolean = applyOutcome(outcome, null)

    private fun applyOutcome(outcome: BbcWriteOutcome, targetSequence: Long?): Boolean {
        // The lock makes the state swap and the effectStatus publish one step, so concurrent marks
        // cannot leave the flow showing a different outcome than state.
        synchronized(this) {
            val value = when (outcome) {
                is BbcWriteOutcome.Confirmed -> outcome.value
                BbcWriteOutcome.Unknown -> null
            }
            val status = when (outcome) {
                is BbcWriteOutcome.Confirmed -> BbcEffectStatus.Confirmed(outcome.value)
                BbcWriteOutcome.Unknown -> BbcEffectStatus.Unknown
            }
            while (true) {
                val current = state.get()
                val next = if (targetSequence == null) {
                    MarkedState(sequence = current.sequence, value = value)
                } else {
                    // If sequence 5 is recorded, outcomes for 4 or 5 return false and change
                    // nothing, while 6 is applied.
                    if (targetSequence <= current.sequence) return false
                    MarkedState(sequence = targetSequence, value = value)
                }
                if (state.compareAndSet(current, next)) {
                    _effectStatus.value = status
                    return true
                }
            }
        }
    }
}
