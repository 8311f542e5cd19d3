/*
 * Decides, under the commit lock, whether a clear transaction may go on to I/O. Results leave only
 * through the two Ref holders: preIoAbortClear is set on any mismatch, otherwise the sampled
 * revision is stored and the transaction is armed.
 */
package com.galmelio.plus

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/** Hoisted commit-lock body — guards, observedSnapshot/dropGen poison, revision probe, and `armAndStartTxDeferred`. */
private suspend fun DualViewModel.clearPolicyDraftCommitBody(
    txClear: DualViewModel.PolicyTx,
    coordinator: PolicyTxCoordinator,
    preIoAbortClear: Ref.BooleanRef,
    clearRevBeforeProbe: Ref.ObjectRef<Long?>,
) {
    // Cancellation is checked before any shared state is read or written.
    currentCoroutineContext().ensureActive()
    drainForeignUpdatesUnderCommitLock(txClear, coordinator)
    // A failed read counts as no active transaction, so only a different live transaction causes a
    // gate mismatch.
    val activeTx0 = runCatching { coordinator.activeTx.get() }.getOrNull()
    val gateMismatch =
        activeTx0 != null && activeTx0 !== txClear
    val pendingSettled0 = runCatching { coordinator.pendingPublish.get() }.getOrNull()
    val strictClearPendingMismatch =
        pendingSettled0 != null &&
            (pendingSettled0.txId != txClear.txId || pendingSettled0.key != txClear.key)
    var orphanDropYield = false
    // Snapshots with rev -1 are skipped, and an unreadable live drop generation defaults to the
    // snapshot's own, which counts as unchanged.
    runCatching { observedSnapshot.get() }.getOrNull()?.takeIf { it.rev != -1L }?.let { o ->
        val liveDropGen0 =
            runCatching { coordinator.orphanDropGen.get() }.getOrDefault(o.dropGen)
        if (liveDropGen0 == o.dropGen) return@let
        val orphanDropMaxRev0 =
            runCatching { coordinator.orphanDropRev.get() }.getOrDefault(-1L)
        // Example: drop max rev 5 with observed rev 7 means the drop predates the observation, so
        // only the drop generation is updated; max rev 9 or -1 marks the revision stale instead.
        val orphanDropBelowObserved0 =
            orphanDropMaxRev0 != -1L && orphanDropMaxRev0 < o.rev
        if (orphanDropBelowObserved0) {
            // Bring the observed snapshot's drop generation up to date, at most 8 CAS attempts.
            var ok = false
            repeat(8) {
                if (ok) return@repeat
                val cur =
                    runCatching { observedSnapshot.get() }.getOrDefault(o)
                if (cur.dropGen == liveDropGen0) {
                    ok = true
                    return@repeat
                }
                val nextSnap =
                    if (cur.rev == o.rev) {
                        o.copy(dropGen = liveDropGen0)
                    } else {
                        cur.copy(dropGen = liveDropGen0)
                    }
                ok = runCatching { observedSnapshot.compareAndSet(cur, nextSnap) }.getOrElse {
                    ok = false
                    true
                }
                // A lost CAS still counts as done when another writer already set the live
                // generation.
                if (!ok) {
                    val after =
                        runCatching { observedSnapshot.get().dropGen }.getOrDefault(liveDropGen0)
                    if (after == liveDropGen0) ok = true
                }
            }
        } else {
            runCatching { policyRevisionStale.set(true) }
            orphanDropYield = true
        }
    }
    if (
        gateMismatch ||
        strictClearPendingMismatch ||
        policyRevisionStale.get() ||
        orphanDropYield
    ) {
        preIoAbortClear.element = true
    } else {
        // A null sample aborts before I/O; clearRevBeforeProbe is set only on the path that arms
        // the transaction.
        val revSample = authoritativeRevisionSample()
        when {
            revSample == null -> preIoAbortClear.element = true
            else -> {
                clearRevBeforeProbe.element = revSample
                armAndStartTxDeferred(txClear)
            }
        }
    }
}

/** The commit-lock body for [txClear] as a block that withCommitLock can run. */
internal fun DualViewModel.clearPolicyDraftCommitAction(
    coordinator: PolicyTxCoordinator,
    txClear: DualViewModel.PolicyTx,
    preIoAbortClear: Ref.BooleanRef = Ref.BooleanRef(),
    clearRevBeforeProbe: Ref.ObjectRef<Long?> = Ref.ObjectRef(),
): suspend () -> Unit = { clearPolicyDraftCommitBody(txClear, coordinator, preIoAbortClear, clearRevBeforeProbe) }
