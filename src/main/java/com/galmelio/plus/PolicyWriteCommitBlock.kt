/*
 * Decides, while holding the commit lock, whether a pending policy write may go on to I/O or must
 * abort first. It drains foreign updates, then checks the base values captured in pendingAtCall
 * against the live draft version, freshness generation and committed revision. It also checks the
 * active transaction and any pending publish. An orphan drop generation that differs from the
 * observed snapshot is either folded into that snapshot or marks the revision stale. Any failed
 * check sets preIoAbort; otherwise the transaction is armed and started.
 */
package com.galmelio.plus

import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.ensureActive

class PolicyWriteCommitBlock internal constructor(
    private val model: DualViewModel,
    private val tx: DualViewModel.PolicyTx,
    private val coordinator: PolicyTxCoordinator,
    private val pendingAtCall: PendingPolicyWrite,
    private val preIoAbort: Ref.BooleanRef,
) {
    suspend operator fun invoke() {
        // Cancellation is checked before any state is read or changed.
        coroutineContext.ensureActive()
        model.drainForeignUpdatesUnderCommitLock(tx, coordinator)
        // A captured base of -1 means "not captured"; otherwise it must still match the current value.
        val baseDraftChanged = pendingAtCall.baseDraftVersion != -1L &&
            pendingAtCall.baseDraftVersion != policyDraftVersion.get()
        val baseFreshChanged = pendingAtCall.baseFreshGen != -1L &&
            pendingAtCall.baseFreshGen != policyFreshnessGen.get()
        // If reading activeTx throws, the result counts as no active transaction, which is treated
        // as current.
        val txIsCurrent = (try { coordinator.activeTx.get() } catch (e: Exception) { null })
            .let { it == null || it === tx }
        val committedRevStable = pendingAtCall.baseCoordinatorRevision == -1L ||
            coordinator.committedRevision.get() == pendingAtCall.baseCoordinatorRevision
        // A pending publish is only tolerated if it belongs to this same (txId, key).
        val pendingStable = (try { coordinator.pendingPublish.get() } catch (e: Exception) { null })
            ?.let { it.txId == tx.txId && it.key == tx.key } ?: true
        // Absorb an orphan drop into the observed snapshot with a bounded CAS retry,
        // or mark the revision stale if the drop cannot be placed before the base.
        val observed0 = model.observedSnapshot.get()
        val liveOrphanDropGen = try { coordinator.orphanDropGen.get() } catch (e: Exception) { 0L }
        var orphanStale = false
        if (liveOrphanDropGen != observed0.dropGen) {
            val orphRev = try { coordinator.orphanDropRev.get() } catch (e: Exception) { -1L }
            // Example: orphanDropRev 4 with an observed rev of 6 leads to a merge; orphanDropRev
            // 7, or -1 when none is recorded, marks the revision stale.
            val orphLandedBeforeBase = orphRev != -1L && orphRev < observed0.rev
            if (orphLandedBeforeBase) {
                var swapped = false
                var orphTries = 0
                // At most 8 compare-and-set attempts; the loop also stops early once a writer has
                // already installed liveOrphanDropGen.
                while (!swapped && orphTries < 8) {
                    orphTries++
                    val prev = try { model.observedSnapshot.get() } catch (e: Exception) { observed0 }
                    if (prev.dropGen == liveOrphanDropGen) break
                    // If the snapshot revision has moved since observed0, the newer snapshot is
                    // kept and only its dropGen is replaced.
                    val merged = if (prev.rev != observed0.rev) prev.copy(dropGen = liveOrphanDropGen) else observed0.copy(dropGen = liveOrphanDropGen)
                    swapped = try { model.observedSnapshot.compareAndSet(prev, merged) }
                    catch (e: Exception) { break }
                    if (!swapped && (try { model.observedSnapshot.get().dropGen } catch (e: Exception) { liveOrphanDropGen }) == liveOrphanDropGen) break
                }
            } else {
                try { model.policyRevisionStale.set(true) } catch (e: Exception) {}
                orphanStale = true
            }
        }
        // Aborting only sets the flag and throws nothing, so the caller learns of it only through
        // preIoAbort.
        if (!txIsCurrent || !committedRevStable || !pendingStable || baseDraftChanged || baseFreshChanged || model.policyRevisionStale.get() || orphanStale) {
            preIoAbort.element = true
        } else {
            model.armAndStartTxDeferred(tx)
        }
    }
}
