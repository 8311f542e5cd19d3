/*
 * Settles one confirmed policy write transaction by turning its result and a readback of
 * HookPolicyStore into a final DualViewModel state. run first checks the attach-time revision
 * sample. It then branches on joinPolicyTxBounded: a true or null join gets a retrying readback,
 * and a false join gets a single read. Every terminal publish goes through claimForPublish and
 * then settleReconcilerTerminal, and the state change inside that block is decided again against
 * the shared policyDraftVersion and policyOwnershipGen counters. Each normal return sets the
 * shared settleFlag to false.
 */
package com.galmelio.plus

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

/**
 * Reconciles a confirmed policy write. It joins the tx, reads the store back with a short bounded ladder,
 * and publishes a terminal UI state behind the version/ownership fence and [DualViewModel.claimForPublish].
 */
internal class ConfirmReconcileJob(
    private val model: DualViewModel,
    private val revAtAttach: Long,
    private val settleFlag: Ref.BooleanRef,
    private val tx: DualViewModel.PolicyTx,
    private val versionAtStart: Long,
    private val ownership: Long,
    private val epochAtStart: Long,
    private val store: HookPolicyStore
) {
    /**
     * The opening guard rejects only one case: a coordinator or test sampler is set and
     * revAtAttach is -1. With both of them null, a -1 revision still goes on to the join.
     */
    suspend fun run() {
        // A coordinator or test sampler is present but the attach-time revision sample failed: give up.
        if (!(((model.policyTxCoordinator == null) && (model.revisionSamplerForTests == null)) || (revAtAttach != -1L))) {
            model.noteRevisionSampleFailure()
            settleFlag.element = false
            return
        }
        // joinPolicyTxBounded yields a nullable Boolean, and only an explicit false takes the else
        // branch. A null result therefore goes through the retry ladder the same as true.
        if (model.joinPolicyTxBounded(tx) != false) {
            // Short fixed ladder: 500 ms head start, then up to three bounded reads one second apart.
            var read: LoadResult = LoadResult.Unavailable
            var restartObserved = false
            var resolvedOutcome: Boolean? = null
            delay(500L)
            // Timing: after the 500 ms wait, reads start at about 0.5 s, 1.5 s and 2.5 s plus read
            // time, and no delay follows the third attempt. A Known read stops the loop early only
            // when tx.deferred is already complete. A Known read taken while the write is still
            // pending is read again.
            for (attempt in 0..2) {
                val r = model.boundedReconcileRead(store)
                // read is overwritten on every attempt, so the final result is the last read, not
                // the best one. For example, Known on attempt 0 with the write pending, then
                // Unknown on attempts 1 and 2, ends as Unknown. restartObserved stays true once
                // any read reports it.
                read = r.first
                if (r.second) restartObserved = true
                if (read is LoadResult.Known) {
                    if (tx.deferred.isCompleted) break
                    if (attempt < 2) delay(1000L)
                    continue
                }
                if (attempt < 2) delay(1000L)
            }
            val result = read

            // An Unknown read on a tx whose write already resolved takes the resolved outcome.
            val waitedTreeWrite =
                ((result is LoadResult.Unknown)
                        && ((restartObserved) || (model.policyTxCoordinator != null))
                        && (model.canJoinTx(tx))
                        && (tx.deferred.isCompleted))
            if (waitedTreeWrite) {
                try {
                    // resolvedOutcome is the negation of the deferred value, so a deferred that
                    // completed with false sets it to true.
                    resolvedOutcome = (tx.deferred.await().let { !it })
                } catch (ce: CancellationException) {
                    throw ce
                } catch (_: Exception) {
                    // A non-cancellation failure of the await counts the same as a false result.
                    // Cancellation is rethrown just above, so it still propagates out of run.
                    resolvedOutcome = true
                }
            }
            // Example: an Unknown read, a coordinator set, a joinable tx and a deferred completed
            // with false give waitedTreeWrite true and resolvedOutcome true, so this is true. A
            // deferred of true leaves it false, and the flow falls through to the unresolved
            // check.
            val suppressedResolvedWrite = (waitedTreeWrite) && (resolvedOutcome == true)

            // A suppressed resolved write under an unchanged owner settles as a failed write.
            if ((suppressedResolvedWrite) && (policyDraftVersion.get() == versionAtStart) && (policyOwnershipGen.get() == ownership)) {
                // This branch runs only while both counters still equal the values captured at
                // start. A suppressed write under a changed owner skips it and is handled by the
                // stale-ownership path below. If the claim is refused, nothing is published.
                if (!model.claimForPublish(tx, epochAtStart, revAtAttach)) {
                    settleFlag.element = false
                    return
                }
                model.settleReconcilerTerminal(tx, PolicySettled(tx.txId, tx.key, model._state.value.policyDraft, false, MsgKind.FAILED, model.policyText(PolicyText(PolicyTextKind.WRITE_FAILED)), false)) {
                    // The counters are checked again inside the terminal block because they can
                    // move between the check above and the block running. A change gives a
                    // REFRESHED info message and leaves policyDraftKnown as it was.
                    if ((policyDraftVersion.get() == versionAtStart) && (policyOwnershipGen.get() == ownership)) {
                        model.markPolicyUnknownLocked()
                        model._state.update { it.copy(policyWritePhase = PolicyWritePhase.IDLE, policyPhaseEpoch = model.policyPhaseEpoch.incrementAndGet(), policyMessage = model.policyText(PolicyText(PolicyTextKind.WRITE_FAILED)), policyMessageKind = MsgKind.FAILED, policyDraftKnown = false, policyError = false, policyConfirm = null) }
                    } else {
                        model._state.update { it.copy(policyWritePhase = PolicyWritePhase.IDLE, policyPhaseEpoch = model.policyPhaseEpoch.incrementAndGet(), policyMessage = model.policyText(PolicyText(PolicyTextKind.REFRESHED)), policyMessageKind = MsgKind.INFO, policyConfirm = null) }
                    }
                }
                settleFlag.element = false
                return
            }

            // decidePolicyTxSettle is consulted only for Known reads here. settle stays null for
            // Unknown, Unavailable or Corrupt results, and those reach the non-Known arms below.
            val settle = if (result is LoadResult.Known) model.decidePolicyTxSettle(tx, result) else null
            // Ownership/draft changes here mean a newer operation owns the UI; refresh only.
            val staleOwnership = (policyDraftVersion.get() != versionAtStart) || (policyOwnershipGen.get() != ownership)
            // With a coordinator and an Unknown read, the tx counts as pending while the write is
            // still running or was not suppressed as a resolved failure.
            val coordinatorPending =
                (result is LoadResult.Unknown)
                        && (model.policyTxCoordinator != null)
                        && ((!tx.deferred.isCompleted) || (!suppressedResolvedWrite))
            // Stale ownership overrides every unresolved reason. A changed owner therefore always
            // proceeds to a terminal publish with REFRESHED instead of staying RECONCILING.
            val unresolved =
                (!staleOwnership
                        && ((settle is DualViewModel.PolicyTxSettle.Unresolved)
                        || ((result is LoadResult.Unknown) && (restartObserved))
                        || (coordinatorPending)))

            // Unresolved outcome: stay RECONCILING but surface the refresh failure, under the settle lock.
            if (unresolved) {
                synchronized(model.policySettleLock) {
                    // A failure reading activePolicyTx is treated as no active tx.
                    val active = try { model.activePolicyTx.get() } catch (_: Exception) { null }
                    // The message is written only if this tx is still active, or if no tx is
                    // active and the phase is RECONCILING. The update lambda checks the phase
                    // again because _state may have left RECONCILING in between. The phase itself
                    // is kept, so the UI stays reconciling while showing REFRESH_FAILED.
                    if (((active === tx) || ((active == null) && (model._state.value.policyWritePhase == PolicyWritePhase.RECONCILING)))) {
                        model._state.update { curr ->
                            if (curr.policyWritePhase != PolicyWritePhase.RECONCILING) curr
                            else curr.copy(
                                policyMessage = model.policyText(PolicyText(PolicyTextKind.REFRESH_FAILED)),
                                policyMessageKind = MsgKind.CHANNEL,
                                policyDraftKnown = false,
                                policyError = tx.isRepair || result is LoadResult.Corrupt,
                                policyWritePhase = PolicyWritePhase.RECONCILING
                            )
                        }
                    }
                }
                // On this path the tx is never passed to claimForPublish or
                // settleReconcilerTerminal.
                settleFlag.element = false
                return
            }

            // Claim the tx before the terminal publish.
            if (!model.claimForPublish(tx, epochAtStart, revAtAttach)) {
                // A refused claim returns before the payload is built, so the terminal call and
                // all its state updates are skipped.
                settleFlag.element = false
                return
            }
            // The payload follows the staleOwnership snapshot. Stale gives REFRESHED with the
            // current draft and its known flag. Known plus Success carries the read packages with
            // writeSuccessMsg, and Known plus Mismatch carries them with REFRESHED. Any other
            // Known gives WRITE_FAILED, and a non-Known read gives REFRESH_FAILED of kind CHANNEL.
            model.settleReconcilerTerminal(tx, (run {
                val s = model._state.value
                if (staleOwnership) PolicySettled(tx.txId, tx.key, s.policyDraft, s.policyDraftKnown, MsgKind.INFO, model.policyText(PolicyText(PolicyTextKind.REFRESHED)), false)
                else if (result is LoadResult.Known)
                    if (settle is DualViewModel.PolicyTxSettle.Success) PolicySettled(tx.txId, tx.key, result.packages, true, MsgKind.INFO, model.writeSuccessMsg(result.packages.size, tx.pending, tx.sanitized), false)
                    else if (settle is DualViewModel.PolicyTxSettle.Mismatch) PolicySettled(tx.txId, tx.key, result.packages, true, MsgKind.INFO, model.policyText(PolicyText(PolicyTextKind.REFRESHED)), false)
                    else PolicySettled(tx.txId, tx.key, s.policyDraft, false, MsgKind.FAILED, model.policyText(PolicyText(PolicyTextKind.WRITE_FAILED)), false)
                else PolicySettled(tx.txId, tx.key, s.policyDraft, false, MsgKind.CHANNEL, model.policyText(PolicyText(PolicyTextKind.REFRESH_FAILED)), false)
            })) {
                // Decided again under the terminal, against the current version/ownership.
                if ((policyDraftVersion.get() == versionAtStart) && (policyOwnershipGen.get() == ownership)) {
                    // The state update follows this recheck, not the snapshot used to build the
                    // payload above.
                    when {
                        // A Known read whose settle is none of Success, Mismatch or Failed matches
                        // the empty arm and leaves _state unchanged, write phase included.
                        result is LoadResult.Known -> when (settle) {
                            is DualViewModel.PolicyTxSettle.Success -> {
                                // Success and Mismatch both bump generations, disarm the blind
                                // clear and record the packages as last known. An exception from
                                // noteLastKnownDraft is ignored, so the IDLE update still runs.
                                model.bumpPolicyGenerations()
                                model.disarmBlindClear()
                                try { model.noteLastKnownDraft(result.packages) } catch (_: Exception) {}
                                // Each IDLE transition takes a fresh policyPhaseEpoch from
                                // incrementAndGet; for example, epoch 7 becomes 8.
                                model._state.update { it.copy(policyWritePhase = PolicyWritePhase.IDLE, policyPhaseEpoch = model.policyPhaseEpoch.incrementAndGet(), policyMessage = model.writeSuccessMsg(result.packages.size, tx.pending, tx.sanitized), policyMessageKind = MsgKind.INFO, policyDraft = result.packages, policyDraftKnown = true, policyError = false, policyConfirm = null) }
                            }
                            is DualViewModel.PolicyTxSettle.Mismatch -> {
                                // The readback differs from the write: adopt what the store holds.
                                model.bumpPolicyGenerations()
                                model.disarmBlindClear()
                                try { model.noteLastKnownDraft(result.packages) } catch (_: Exception) {}
                                model._state.update { it.copy(policyWritePhase = PolicyWritePhase.IDLE, policyPhaseEpoch = model.policyPhaseEpoch.incrementAndGet(), policyMessage = model.policyText(PolicyText(PolicyTextKind.REFRESHED)), policyMessageKind = MsgKind.INFO, policyDraft = result.packages, policyDraftKnown = true, policyError = false, policyConfirm = null) }
                            }
                            is DualViewModel.PolicyTxSettle.Failed -> {
                                // Failed forgets the known draft through markPolicyUnknownLocked
                                // before publishing WRITE_FAILED with the phase set to IDLE.
                                model.markPolicyUnknownLocked()
                                model._state.update { it.copy(policyDraftKnown = false, policyError = false, policyMessage = model.policyText(PolicyText(PolicyTextKind.WRITE_FAILED)), policyMessageKind = MsgKind.FAILED, policyConfirm = null, policyWritePhase = PolicyWritePhase.IDLE, policyPhaseEpoch = model.policyPhaseEpoch.incrementAndGet()) }
                            }
                            else -> {}
                        }
                        else -> model._state.update { it.copy(policyDraftKnown = false, policyError = tx.isRepair || result is LoadResult.Corrupt, policyMessage = model.policyText(PolicyText(PolicyTextKind.REFRESH_FAILED)), policyMessageKind = MsgKind.CHANNEL, policyConfirm = null, policyWritePhase = PolicyWritePhase.IDLE, policyPhaseEpoch = model.policyPhaseEpoch.incrementAndGet()) }
                    }
                } else {
                    // Loser: a newer owner took over; only leave the UI actionable.
                    model._state.update { it.copy(policyMessage = model.policyText(PolicyText(PolicyTextKind.REFRESHED)), policyMessageKind = MsgKind.INFO, policyConfirm = null, policyWritePhase = PolicyWritePhase.IDLE, policyPhaseEpoch = model.policyPhaseEpoch.incrementAndGet()) }
                }
            }
        } else {
            // Join reported false: claim first, then settle from a single bounded read.
            if ((policyDraftVersion.get() != versionAtStart) || (policyOwnershipGen.get() != ownership)) {
                // Unlike the ladder branch, a changed owner here returns before claiming, so
                // neither a terminal publish nor a state change happens.
                settleFlag.element = false
                return
            }
            if (!model.claimForPublish(tx, epochAtStart, revAtAttach)) {
                settleFlag.element = false
                return
            }
            // This is one read with no delay. Any non-cancellation failure becomes Unavailable,
            // which decidePolicyTxSettle still receives, since this branch passes every result
            // kind to it.
            val read = try {
                model.boundedReconcileRead(store).first
            } catch (ce: CancellationException) {
                throw ce
            } catch (_: Exception) {
                LoadResult.Unavailable
            }
            val settle = model.decidePolicyTxSettle(tx, read)
            val staleOwnership = (policyDraftVersion.get() != versionAtStart) || (policyOwnershipGen.get() != ownership)

            // Only Success publishes the read packages here. Mismatch, Unresolved and every other
            // settle are published as WRITE_FAILED.
            model.settleReconcilerTerminal(tx, (run {
                val s = model._state.value
                if (staleOwnership) PolicySettled(tx.txId, tx.key, s.policyDraft, s.policyDraftKnown, MsgKind.INFO, model.policyText(PolicyText(PolicyTextKind.REFRESHED)), false)
                else if (settle is DualViewModel.PolicyTxSettle.Success) PolicySettled(tx.txId, tx.key, settle.packages, true, MsgKind.INFO, model.writeSuccessMsg(settle.packages.size, tx.pending, tx.sanitized), false)
                else PolicySettled(tx.txId, tx.key, s.policyDraft, false, MsgKind.FAILED, model.policyText(PolicyText(PolicyTextKind.WRITE_FAILED)), false)
            })) {
                // This is the same recheck as in the ladder branch: an owner change after the
                // claim gives the REFRESHED loser update.
                if ((policyDraftVersion.get() == versionAtStart) && (policyOwnershipGen.get() == ownership)) {
                    if (settle is DualViewModel.PolicyTxSettle.Success) {
                        model.bumpPolicyGenerations()
                        model.disarmBlindClear()
                        try { model.noteLastKnownDraft(settle.packages) } catch (_: Exception) {}
                        model._state.update { it.copy(policyWritePhase = PolicyWritePhase.IDLE, policyPhaseEpoch = model.policyPhaseEpoch.incrementAndGet(), policyMessage = model.writeSuccessMsg(settle.packages.size, tx.pending, tx.sanitized), policyMessageKind = MsgKind.INFO, policyDraft = settle.packages, policyDraftKnown = true, policyError = false, policyConfirm = null) }
                    } else {
                        // Every non-Success settle marks the policy unknown and ends IDLE with
                        // WRITE_FAILED.
                        model.markPolicyUnknownLocked()
                        model._state.update { it.copy(policyDraftKnown = false, policyError = false, policyMessage = model.policyText(PolicyText(PolicyTextKind.WRITE_FAILED)), policyMessageKind = MsgKind.FAILED, policyConfirm = null, policyWritePhase = PolicyWritePhase.IDLE, policyPhaseEpoch = model.policyPhaseEpoch.incrementAndGet()) }
                    }
                } else {
                    // Loser: a newer owner took over; only leave the UI actionable.
                    model._state.update { it.copy(policyMessage = model.policyText(PolicyText(PolicyTextKind.REFRESHED)), policyMessageKind = MsgKind.INFO, policyConfirm = null, policyWritePhase = PolicyWritePhase.IDLE, policyPhaseEpoch = model.policyPhaseEpoch.incrementAndGet()) }
                }
            }
        }
        // Reached after either terminal publish. The early returns above clear the flag
        // themselves.
        settleFlag.element = false
    }
}
