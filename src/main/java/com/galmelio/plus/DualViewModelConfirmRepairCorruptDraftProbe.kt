/*
 * Checks, before any repair I/O, whether a corrupt-draft repair armed earlier may still go ahead,
 * and reports the outcome through two shared refs. After a cancellation check and the view model's
 * drain step, it compares the armed version, freshness generation and base revision with live
 * state. It also compares the active transaction, pending publish and observed snapshot against
 * this transaction. Only when nothing is stale and the view model's stale-revision flag is clear
 * does it store an authoritative revision sample. Otherwise, or when no sample comes back, it sets
 * preIoAbortRepair.
 */
package com.galmelio.plus

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlin.jvm.internal.Ref

    private class DualViewModelConfirmRepairCorruptDraftProbe(private val viewModel: DualViewModel, private val tx: DualViewModel.PolicyTx, private val coordinator: PolicyTxCoordinator, private val armedRepairVersion: Long, private val armedRepairFreshGen: Long, private val armedRepairBaseRev: Long, private val preIoAbortRepair: Ref.BooleanRef, private val repairRevBeforeProbe: Ref.ObjectRef<Long?>) {
  suspend operator fun invoke() {
                    coroutineContext.ensureActive()
                
                    viewModel.drainForeignUpdatesUnderCommitLock(tx, coordinator)
                
                // An armed version of -1 means none was captured, so neither counter is compared;
                // e.g. armed 5 against a current 6 marks the repair stale.
                val verStale = (armedRepairVersion != -1L && (armedRepairVersion != policyDraftVersion.get() || armedRepairFreshGen != policyFreshnessGen.get()))
                val txNow = try { coordinator.activeTx.get() } catch (_: Exception) { null }
                // A null active transaction is not stale; only a different transaction object is.
                val txStale = txNow != null && txNow !== tx
                // An armed base revision of -1 skips this check; otherwise any change in the
                // committed revision counts as stale.
                val revStale = armedRepairBaseRev != -1L && coordinator.committedRevision.get() != armedRepairBaseRev
                val settledNow = try { coordinator.pendingPublish.get() } catch (_: Exception) { null }
                // A pending publish for another transaction id or key makes the repair stale;
                // nothing pending is fine.
                val settledStale = settledNow != null && (settledNow.txId != tx.txId || settledNow.key != tx.key)
                // Also check the observed snapshot's rev and its dropGen.
                val obsStale = run {
                                        val s = try { viewModel.observedSnapshot.get() } catch (_: Exception) { null }
                                        if (s == null || s.rev == -1L) false
                                        else {
                                            val currentDropGen = try { coordinator.orphanDropGen.get() } catch (_: Exception) { s.dropGen }
                                            if (currentDropGen != s.dropGen) {
                                                // dropGen mismatch.
                                                val orphanRev = try { coordinator.orphanDropRev.get() } catch (_: Exception) { -1L }
                                                // An unknown drop revision (-1), or a drop at or
                                                // after the observed revision, marks the snapshot
                                                // stale and also raises the view model's
                                                // stale-revision flag.
                                                if (orphanRev == -1L || orphanRev >= s.rev) {
                                                    try { viewModel.policyRevisionStale.set(true) } catch (_: Exception) {}
                                                    true
                                                } else {
                                                    // The drop predates the observed rev: align the
                                                    // snapshot's dropGen, at most 8 attempts.
                                                    var cas = false
                                                    var loops = 0
                                                    while (!cas && loops < 8) {
                                                        val liveSnap = try { viewModel.observedSnapshot.get() } catch (_: Exception) { s }
                                                        if (liveSnap.dropGen == currentDropGen) break
                                                        // Keeps the live snapshot if its rev is unchanged,
                                                        // otherwise rebuilds from the first read; e.g. s.rev
                                                        // 7 and liveSnap.rev 7 copies liveSnap.
                                                        val alignedSnap = if (liveSnap.rev == s.rev) liveSnap.copy(dropGen = currentDropGen) else s.copy(dropGen = currentDropGen)
                                                        cas = try { viewModel.observedSnapshot.compareAndSet(liveSnap, alignedSnap) } catch (_: Exception) { break }
                                                        if (!cas) {
                                                            val live = try { viewModel.observedSnapshot.get()?.dropGen ?: currentDropGen } catch (_: Exception) { currentDropGen }
                                                            // If another writer has already set the current
                                                            // dropGen, stop retrying.
                                                            if (live == currentDropGen) { break }
                                                        }
                                                        loops++
                                                    }
                                                    // Alignment never marks the snapshot stale, whether
                                                    // or not the swap succeeded.
                                                    false
                                                }
                                            } else { false }
                                        }
                                    }
                val okToSample = !txStale && !revStale && !settledStale && !verStale && !viewModel.policyRevisionStale.get() && !obsStale
                if (okToSample) {
                    // A missing revision sample aborts the repair before any I/O.
                                        val revisionSample = viewModel.authoritativeRevisionSample()
                                        if (revisionSample == null) {
                                            preIoAbortRepair.element = true
                                        } else {
                                            repairRevBeforeProbe.element = revisionSample
                                        }
                } else {
                                                preIoAbortRepair.element = true
                                            }
                
                        }
}
