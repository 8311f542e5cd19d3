/*
 * Serializes toggle writes through one consumer coroutine, which is launched in the given scope
 * when the coordinator is built. Each write runs commit on the io dispatcher. Its outcome is
 * recorded in the shared runtime state, and the callback runs only if the state accepts it as
 * newer. Callers should take a sequence from state.nextSequence() and pass it to submit.
 */
package com.galmelio.plus

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel

class BbcToggleCoordinator(
    internal val scope: CoroutineScope,
    internal val state: BbcToggleRuntimeState,
    private val commit: suspend (Boolean) -> BbcWriteOutcome,
    private val io: CoroutineDispatcher = Dispatchers.IO
) {
    private data class Write(val sequence: Long, val value: Boolean, val onResult: (BbcWriteOutcome) -> Unit)

    /**
     * Conflated: if two submits arrive before the consumer takes one, only the latest is kept, and
     * the dropped write's callback never runs.
     */
    private val writes = Channel<Write>(Channel.CONFLATED)

    private val consumer: Job = scope.launch {
        for (write in writes) {
            // An exception here would otherwise kill the consumer and silently drop all
            // later writes. Classify throws as Unknown so the worker loop continues
            // processing subsequent writes.
            val outcome = try {
                withContext(io) { commit(write.value) }
            } catch (e: CancellationException) {
                // Rethrowing cancellation lets scope cancellation end the loop instead of being
                // reported as Unknown.
                throw e
            } catch (_: Throwable) {
                BbcWriteOutcome.Unknown
            }
            // Suppress callback for superseded writes.
            if (state.mark(outcome, write.sequence)) try { write.onResult(outcome) } catch (_: Throwable) {}
        }
    }

    fun submit(sequence: Long, value: Boolean, onResult: (BbcWriteOutcome) -> Unit) {
        // On a conflated channel, trySend replaces any pending write rather than suspending, and
        // its result is ignored.
        writes.trySend(Write(sequence, value, onResult))
    }

    fun latestSequence(): Long = state.latestSequence()
    internal fun isConsumerActive(): Boolean = consumer.isActive
}
