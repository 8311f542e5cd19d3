/*
 * Keeps the BBC injection switch in step with a coordinator that performs the writes. Each toggle
 * takes a fresh sequence number, submits it, and applies the callback's outcome on the main
 * dispatcher only if no later toggle has happened. A collector on the same scope forwards effect
 * statuses and may restore the switch until the first toggle. After dispose, toggles, outcomes and
 * statuses are ignored.
 */
package com.galmelio.plus

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Client for the BBC font-injection switch.
 *
 * UI toggle -> generation counter -> coordinator submit -> write outcome -> reconcile. Effect status emitted by the
 * coordinator state is forwarded to [onEffectStatus] and, while nothing has been submitted yet, used to restore
 * the visible control.
 */
class BbcInjectionToggleController(
    private val coordinator: BbcToggleCoordinator,
    initialValue: Boolean,
    private val main: CoroutineDispatcher = Dispatchers.Main.immediate,
    private val onRestored: (Boolean) -> Unit,
    private val onFailed: (() -> Unit)? = null,
    private val onUnknown: (() -> Unit)? = null,
    private val onEffectStatus: ((BbcEffectStatus) -> Unit)? = null,
) {
    @Volatile private var alive = true
    @Volatile private var persistedValue = initialValue
    // The UI job is a child of the coordinator scope's job, so cancelling it stops only this controller's work.
    private val parentJob = coordinator.scope.coroutineContext[Job]
    /**
     * If the coordinator scope has no Job, this becomes a root job; as a supervisor job, one
     * failing child does not cancel the others.
     */
    private val uiJob: CompletableJob = SupervisorJob(parentJob)
    private val uiScope = CoroutineScope(coordinator.scope.coroutineContext + uiJob + main)

    @Volatile private var generation = 0L
    @Volatile private var lastGood = initialValue
    @Volatile private var lastUiValue = initialValue
    /**
     * Zero until the first onToggle; the collector treats zero as nothing submitted yet.
     */
    @Volatile private var lastSubmittedSequence = 0L

    init {
        uiScope.launch {
            coordinator.state.effectStatus.collect { status ->
                if (!alive) return@collect
                onEffectStatus?.invoke(status)
                // Before any submit, a confirmed effect that differs from the visible value restores the control.
                if (status is BbcEffectStatus.Confirmed &&
                    lastSubmittedSequence == 0L && status.value != lastUiValue
                ) {
                    lastUiValue = status.value
                    lastGood = status.value
                    onRestored(status.value)
                }
            }
        }
    }

    fun onToggle(checked: Boolean) {
        if (!alive) return
        generation++
        lastUiValue = checked
        val nextSequence = coordinator.state.nextSequence()
        lastSubmittedSequence = nextSequence
        coordinator.submit(nextSequence, checked) { outcome ->
            if (outcome is BbcWriteOutcome.Confirmed) {
                // This is set before the superseded check, so it records a confirmed write even
                // when a newer toggle later discards the outcome.
                persistedValue = outcome.value
            }
            // Launching on uiScope runs the handling on the main dispatcher, whatever thread
            // delivered the callback.
            uiScope.launch {
                if (!alive) return@launch
                // A newer submit superseded this one: its outcome is discarded.
                if (nextSequence != lastSubmittedSequence) return@launch
                when (outcome) {
                    is BbcWriteOutcome.Confirmed -> {
                        lastGood = outcome.value
                    }
                    BbcWriteOutcome.Unknown -> {
                        // No rollback: lastGood stays as it was.
                        onUnknown?.invoke()
                        // Both callbacks fire for an unknown outcome, onUnknown first.
                        onFailed?.invoke()
                    }
                }
            }
        }
    }

    fun dispose() {
        alive = false
        // Cancelling uiJob stops the collector and any pending outcome handling without cancelling
        // the coordinator scope.
        uiJob.cancel()
    }

    internal fun currentLastGood(): Boolean = lastGood

    internal fun currentGeneration(): Long = generation

    internal fun isAlive(): Boolean = alive
}
