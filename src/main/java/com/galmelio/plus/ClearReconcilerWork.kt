/*
 * Runs one reconciliation pass for a clear or repair policy transaction against the stored policy,
 * reading and writing state owned by the DualViewModel. When the join reports false, run claims
 * publication and settles from a single read. Otherwise it polls the store, may adopt the
 * transaction's own failed outcome, and then either holds the Reconciling state or claims and
 * publishes a terminal. Staleness is judged by comparing the shared policyDraftVersion and
 * policyOwnershipGen with versionAtStart and ownership. A successful claimForPublish always comes
 * before settleReconcilerTerminal, and every return path sets settleRef.element to false.
 */
package com.galmelio.plus

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlin.jvm.internal.Ref

// Body of the clear/repair reconciler started by launchClearReconciler: join
// the transaction, read the stored policy back, decide the settle and publish
// one terminal PolicySettled through settleReconcilerTerminal.

internal class ClearReconcilerWork(
    private val viewModel: DualViewModel,
    private val revAtAttach: Long,
    private val settleRef: Ref.BooleanRef,
    private val tx: DualViewModel.PolicyTx,
    private val versionAtStart: Long,
    private val ownership: Long,
    private val epochAtStart: Long,
    private val store: HookPolicyStore,
) {
    suspend fun run() {
        // When a coordinator or the test revision sampler is present, a revAtAttach of -1 makes
        // the work record a revision sample failure and exit before joining, claiming or
        // publishing anything.
        if ((viewModel.policyTxCoordinator != null || viewModel.revisionSamplerForTests != null) && revAtAttach == -1L) {
            viewModel.noteRevisionSampleFailure(); settleRef.element = false; return
        }
        // 1. Join the transaction. When the join reports false, claim first,
        //    then settle from a single bounded read; a failing read counts as
        //    Unavailable.
        val joined = viewModel.joinPolicyTxBounded(tx)
        // The comparison with false means a null join result takes the polling path below, the
        // same as true.
        if (joined == false) {
            // Staleness is checked before claiming, so a moved draft version or owner leaves
            // without a claim and without a terminal.
            if (policyDraftVersion.get() != versionAtStart || policyOwnershipGen.get() != ownership) { settleRef.element = false; return }
            // A refused claim also ends the work with nothing published.
            if (!viewModel.claimForPublish(tx, epochAtStart, revAtAttach)) { settleRef.element = false; return }
            // CancellationException is rethrown so coroutine cancellation still propagates. Only
            // the first element of the read's pair is kept, so the disarm flag is ignored on this
            // path.
            val absorb: LoadResult = try { viewModel.boundedReconcileRead(store).first } catch (e: CancellationException) { throw e } catch (_: Exception) { LoadResult.Unavailable }
            // The settle is decided even for an Unavailable read, and every outcome other than
            // Success falls into the failed terminal below.
            val absorbSettle = viewModel.decidePolicyTxSettle(tx, absorb)
            // Re-check draft version and ownership before choosing the terminal:
            // a moved version or owner publishes a plain refresh instead.
            val absorbStale = policyDraftVersion.get() != versionAtStart || policyOwnershipGen.get() != ownership
            // Staleness is re-read after the store read, because the version or owner may have
            // moved while it ran.
            val absorbTerm: PolicySettled = if (absorbStale) {
                val s = viewModel._state.value
                PolicySettled(tx.txId, tx.key, s.policyDraft, s.policyDraftKnown, MsgKind.INFO, viewModel.policyText(PolicyText(PolicyTextKind.REFRESHED)), pin = true)
            } else when (absorbSettle) {
                is DualViewModel.PolicyTxSettle.Success -> {
                    // repairSuccessTerminal yields a message and kind pair; a plain clear falls
                    // back to CLEAR_SUCCESS with INFO.
                    val repairTerminal = if (tx.isRepair) viewModel.repairSuccessTerminal(tx) else null
                    PolicySettled(tx.txId, tx.key, emptySet(), true, repairTerminal?.second ?: MsgKind.INFO, repairTerminal?.first ?: viewModel.policyText(PolicyText(PolicyTextKind.CLEAR_SUCCESS)), pin = true)
                }
                else -> {
                    val s = viewModel._state.value
                    // On this path any non-Success settle, Mismatch included, reports a failed
                    // clear or repair with the draft marked unknown.
                    PolicySettled(tx.txId, tx.key, s.policyDraft, false, MsgKind.FAILED, if (tx.isRepair) viewModel.policyText(PolicyText(PolicyTextKind.CORRUPT_REPAIR_FAILED)) else viewModel.policyText(PolicyText(PolicyTextKind.CLEAR_FAILED)), pin = true)
                }
            }
            // The block re-reads version and ownership, so the state it applies follows the values
            // at that moment, which may differ from the terminal chosen above.
            viewModel.settleReconcilerTerminal(tx, absorbTerm) {
                if (policyDraftVersion.get() != versionAtStart || policyOwnershipGen.get() != ownership) {
                    // Stale: only end the write phase with a refresh message.
                    viewModel._state.update { it.copy(policyMessage = viewModel.policyText(PolicyText(PolicyTextKind.REFRESHED)), policyMessageKind = MsgKind.INFO, pendingPolicyWrite = if (tx.isClear && !tx.isRepair) it.pendingPolicyWrite else null, policyWritePhase = PolicyWritePhase.IDLE, policyPhaseEpoch = viewModel.policyPhaseEpoch.incrementAndGet()) }
                } else if (absorbSettle is DualViewModel.PolicyTxSettle.Success) {
                    // Generations are bumped and the blind-clear arm dropped on every success; the
                    // corrupt-repair arm is dropped only for a repair.
                    viewModel.bumpPolicyGenerations(); viewModel.disarmBlindClear(); if (tx.isRepair) viewModel.disarmCorruptRepair()
                    // A failure to record the last known draft is swallowed, so the success state
                    // below is still applied.
                    try { viewModel.noteLastKnownDraft(emptySet()) } catch (_: Exception) {}
                    val repairTerminal = if (tx.isRepair) viewModel.repairSuccessTerminal(tx) else null
                    viewModel._state.update { it.copy(policyMessage = repairTerminal?.first ?: viewModel.policyText(PolicyText(PolicyTextKind.CLEAR_SUCCESS)), policyMessageKind = repairTerminal?.second ?: MsgKind.INFO, policyDraft = emptySet(), policyDraftKnown = true, policyRepair = false, pendingPolicyWrite = if (tx.isClear && !tx.isRepair) it.pendingPolicyWrite else null, policyWritePhase = PolicyWritePhase.IDLE, policyPhaseEpoch = viewModel.policyPhaseEpoch.incrementAndGet()) }
                } else {
                    // The policy is marked unknown before the failed message is set, and the
                    // update records policyRepair as the transaction's repair flag.
                    viewModel.markPolicyUnknownLocked()
                    viewModel._state.update { it.copy(policyMessage = viewModel.policyText(if (tx.isRepair) PolicyText(PolicyTextKind.CORRUPT_REPAIR_FAILED) else PolicyText(PolicyTextKind.CLEAR_FAILED)), policyMessageKind = MsgKind.FAILED, policyDraftKnown = false, policyRepair = tx.isRepair, pendingPolicyWrite = if (tx.isClear && !tx.isRepair) it.pendingPolicyWrite else null, policyWritePhase = PolicyWritePhase.IDLE, policyPhaseEpoch = viewModel.policyPhaseEpoch.incrementAndGet()) }
                }
            }
            settleRef.element = false; return
        }
        // 2. After 500ms, up to three bounded reads, 1s apart; a Known read
        //    with a completed transaction ends the reads early.
        var result: LoadResult = LoadResult.Unavailable
        // Sticky across reads: set once any read reports the flag.
        var disarmFlagged = false
        // Counts completed reads; the loop makes at most three.
        var applyAttempts = 0
        // Timing example: the first read comes at 500ms, then 1s pauses follow the first and
        // second reads, and none follows the third, so the worst case waits 2.5s in total. A Known
        // first read of a completed transaction ends the loop after 500ms.
        delay(500)
        while (applyAttempts < 3) {
            // result always holds the latest read, while disarmFlagged keeps any earlier true
            // value.
            val (r, f) = viewModel.boundedReconcileRead(store); result = r; if (f) disarmFlagged = true
            // A Known read while the transaction is still running does not end polling.
            if (result is LoadResult.Known && tx.deferred.isCompleted) break
            if (applyAttempts < 2) delay(1_000)
            applyAttempts++
        }
        // An Unknown read of a joinable, completed transaction takes the
        // transaction's own outcome; a false outcome or a failing await counts
        // as failed.
        var postCancel = false
        // Only an Unknown final read is considered, and only when the disarm flag was seen or a
        // coordinator exists and the transaction is joinable and already complete.
        if (result is LoadResult.Unknown && (disarmFlagged || viewModel.policyTxCoordinator != null) && viewModel.canJoinTx(tx) && tx.deferred.isCompleted) {
            // Awaiting a completed deferred does not suspend. A false outcome or a thrown
            // exception sets postCancel; cancellation is rethrown.
            postCancel = try { !tx.deferred.await() } catch (e: CancellationException) { throw e } catch (_: Exception) { true }
        }
        // If the version or owner moved, this path is skipped and step 3 publishes a plain refresh
        // instead.
        if (postCancel && policyDraftVersion.get() == versionAtStart && policyOwnershipGen.get() == ownership) {
            // A failed transaction outcome settles as a failed clear/repair.
            if (!viewModel.claimForPublish(tx, epochAtStart, revAtAttach)) { settleRef.element = false; return }
            // The failed terminal carries the current draft, marked not known.
            val failTerm = PolicySettled(tx.txId, tx.key, viewModel._state.value.policyDraft, false, MsgKind.FAILED, if (tx.isRepair) viewModel.policyText(PolicyText(PolicyTextKind.CORRUPT_REPAIR_FAILED)) else viewModel.policyText(PolicyText(PolicyTextKind.CLEAR_FAILED)), pin = true)
            viewModel.settleReconcilerTerminal(tx, failTerm) {
                // Inside the block the check runs again: an unchanged version and owner get the
                // failed state, while a moved one only ends the write phase with a refresh
                // message.
                if (policyDraftVersion.get() == versionAtStart && policyOwnershipGen.get() == ownership) { viewModel.markPolicyUnknownLocked(); viewModel._state.update { it.copy(policyMessage = viewModel.policyText(if (tx.isRepair) PolicyText(PolicyTextKind.CORRUPT_REPAIR_FAILED) else PolicyText(PolicyTextKind.CLEAR_FAILED)), policyMessageKind = MsgKind.FAILED, policyDraftKnown = false, policyRepair = tx.isRepair, pendingPolicyWrite = if (tx.isClear && !tx.isRepair) it.pendingPolicyWrite else null, policyWritePhase = PolicyWritePhase.IDLE, policyPhaseEpoch = viewModel.policyPhaseEpoch.incrementAndGet()) } }
                else viewModel._state.update { it.copy(policyMessage = viewModel.policyText(PolicyText(PolicyTextKind.REFRESHED)), policyMessageKind = MsgKind.INFO, pendingPolicyWrite = if (tx.isClear && !tx.isRepair) it.pendingPolicyWrite else null, policyWritePhase = PolicyWritePhase.IDLE, policyPhaseEpoch = viewModel.policyPhaseEpoch.incrementAndGet()) }
            }
            settleRef.element = false; return
        }
        // 3. Settle decision; only a Known read is decided.
        val settle = if (result is LoadResult.Known) viewModel.decidePolicyTxSettle(tx, result) else null
        // Staleness is recomputed once polling ends.
        val stale = policyDraftVersion.get() != versionAtStart || policyOwnershipGen.get() != ownership
        val unknown = result is LoadResult.Unknown
        // Holds an Unknown read for later verification while a coordinator exists, unless the
        // transaction finished with a failed outcome.
        val holdForVerify = unknown && viewModel.policyTxCoordinator != null && (!tx.deferred.isCompleted || !postCancel)
        // A stale result never holds; it always goes on to claim and publish a refresh.
        if (!stale && (settle is DualViewModel.PolicyTxSettle.Unresolved || unknown && disarmFlagged || holdForVerify)) {
            // Unresolved: no terminal is published. While this tx (or none) is
            // active, a Reconciling state keeps its phase and only shows the
            // refresh-failed message.
            synchronized(viewModel.policySettleLock) {
                // An exception while reading the active transaction counts as no active
                // transaction.
                val active = try { viewModel.activePolicyTx.get() } catch (_: Exception) { null }
                // && binds tighter than ||: the message is applied when this transaction is
                // active, or when none is active and the phase is Reconciling.
                if (active === tx || active == null && viewModel._state.value.policyWritePhase == PolicyWritePhase.RECONCILING) {
                    viewModel._state.update {
                        // The phase is tested again inside the update, because state may change
                        // between the check above and this write; any other phase is returned
                        // unchanged.
                        if (it.policyWritePhase == PolicyWritePhase.RECONCILING) {
                            it.copy(
                                policyMessage = viewModel.policyText(PolicyText(PolicyTextKind.REFRESH_FAILED)),
                                policyMessageKind = MsgKind.CHANNEL,
                                policyDraftKnown = false,
                                policyRepair = tx.isRepair || result is LoadResult.Corrupt,
                                policyWritePhase = PolicyWritePhase.RECONCILING)
                        } else it
                    }
                }
            }
            settleRef.element = false; return
        }
        // Past this point a terminal is always published once the claim succeeds.
        if (!viewModel.claimForPublish(tx, epochAtStart, revAtAttach)) { settleRef.element = false; return }
        val term = if (stale) {
            // Stale: plain refresh carrying the current draft.
            val s = viewModel._state.value
            // The stale terminal reports the current draft and its known flag as they stand.
            PolicySettled(tx.txId, tx.key, s.policyDraft, s.policyDraftKnown, MsgKind.INFO, viewModel.policyText(PolicyText(PolicyTextKind.REFRESHED)), pin = true)
        } else when (result) {
            is LoadResult.Known -> when (settle) {
                is DualViewModel.PolicyTxSettle.Success -> {
                    val repairTerminal = if (tx.isRepair) viewModel.repairSuccessTerminal(tx) else null
                    PolicySettled(tx.txId, tx.key, emptySet(), true, repairTerminal?.second ?: MsgKind.INFO, repairTerminal?.first ?: viewModel.policyText(PolicyText(PolicyTextKind.CLEAR_SUCCESS)), pin = true)
                }
                // Mismatch carries the packages the read observed.
                is DualViewModel.PolicyTxSettle.Mismatch ->
                    PolicySettled(tx.txId, tx.key, result.packages, true, MsgKind.INFO, viewModel.policyText(PolicyText(PolicyTextKind.REFRESHED)), pin = true)
                else -> PolicySettled(tx.txId, tx.key, viewModel._state.value.policyDraft, false, MsgKind.FAILED, if (tx.isRepair) viewModel.policyText(PolicyText(PolicyTextKind.CORRUPT_REPAIR_FAILED)) else viewModel.policyText(PolicyText(PolicyTextKind.CLEAR_FAILED)), pin = true)
            }
            else ->
                PolicySettled(tx.txId, tx.key, viewModel._state.value.policyDraft, false, MsgKind.CHANNEL, viewModel.policyText(PolicyText(PolicyTextKind.REFRESH_FAILED)), pin = true)
        }
        viewModel.settleReconcilerTerminal(tx, term) {
            if (policyDraftVersion.get() != versionAtStart || policyOwnershipGen.get() != ownership) {
                // A version or owner that moved after the terminal was built only ends the write
                // phase; draft and known flag stay as they are.
                viewModel._state.update { it.copy(policyMessage = viewModel.policyText(PolicyText(PolicyTextKind.REFRESHED)), policyMessageKind = MsgKind.INFO, pendingPolicyWrite = if (tx.isClear && !tx.isRepair) it.pendingPolicyWrite else null, policyWritePhase = PolicyWritePhase.IDLE, policyPhaseEpoch = viewModel.policyPhaseEpoch.incrementAndGet()) }
            } else when (result) {
                is LoadResult.Known -> if (settle is DualViewModel.PolicyTxSettle.Success) {
                    viewModel.bumpPolicyGenerations(); viewModel.disarmBlindClear(); if (tx.isRepair) viewModel.disarmCorruptRepair()
                    try { viewModel.noteLastKnownDraft(emptySet()) } catch (_: Exception) {}
                    val repairTerminal = if (tx.isRepair) viewModel.repairSuccessTerminal(tx) else null
                    viewModel._state.update { it.copy(policyMessage = repairTerminal?.first ?: viewModel.policyText(PolicyText(PolicyTextKind.CLEAR_SUCCESS)), policyMessageKind = repairTerminal?.second ?: MsgKind.INFO, policyDraft = emptySet(), policyDraftKnown = true, policyRepair = false, pendingPolicyWrite = if (tx.isClear && !tx.isRepair) it.pendingPolicyWrite else null, policyWritePhase = PolicyWritePhase.IDLE, policyPhaseEpoch = viewModel.policyPhaseEpoch.incrementAndGet()) }
                } else if (settle is DualViewModel.PolicyTxSettle.Mismatch) {
                    // Adopt the observed packages as the known draft.
                    viewModel.bumpPolicyGenerations(); viewModel.disarmBlindClear(); if (tx.isRepair) viewModel.disarmCorruptRepair()
                    // The observed packages become both the last known draft and the visible
                    // draft.
                    try { viewModel.noteLastKnownDraft(result.packages) } catch (_: Exception) {}
                    viewModel._state.update { it.copy(policyMessage = viewModel.policyText(PolicyText(PolicyTextKind.REFRESHED)), policyMessageKind = MsgKind.INFO, policyDraft = result.packages, policyDraftKnown = true, policyRepair = false, pendingPolicyWrite = if (tx.isClear && !tx.isRepair) it.pendingPolicyWrite else null, policyWritePhase = PolicyWritePhase.IDLE, policyPhaseEpoch = viewModel.policyPhaseEpoch.incrementAndGet()) }
                } else if (settle is DualViewModel.PolicyTxSettle.Failed) {
                    // Failed: the policy is unknown again; a repair attempt
                    // shows the repair affordance.
                    viewModel.markPolicyUnknownLocked()
                    viewModel._state.update { it.copy(policyMessage = viewModel.policyText(if (tx.isRepair) PolicyText(PolicyTextKind.CORRUPT_REPAIR_FAILED) else PolicyText(PolicyTextKind.CLEAR_FAILED)), policyMessageKind = MsgKind.FAILED, policyDraftKnown = false, policyRepair = tx.isRepair, pendingPolicyWrite = if (tx.isClear && !tx.isRepair) it.pendingPolicyWrite else null, policyWritePhase = PolicyWritePhase.IDLE, policyPhaseEpoch = viewModel.policyPhaseEpoch.incrementAndGet()) }
                }
                else -> {
                    // Unreadable result: never the success state.
                    viewModel._state.update { it.copy(policyMessage = viewModel.policyText(PolicyText(PolicyTextKind.REFRESH_FAILED)), policyMessageKind = MsgKind.CHANNEL, policyDraftKnown = false, policyRepair = tx.isRepair || result is LoadResult.Corrupt, pendingPolicyWrite = if (tx.isClear && !tx.isRepair) it.pendingPolicyWrite else null, policyWritePhase = PolicyWritePhase.IDLE, policyPhaseEpoch = viewModel.policyPhaseEpoch.incrementAndGet()) }
                }
            }
        }
        // Normal completion also clears the flag.
        settleRef.element = false
    }
}
