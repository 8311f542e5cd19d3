/*
 * Decides, for a coroutine waiting on a policy transaction, whether to give up, stop, join or keep
 * waiting, and reports the choice through the shared IntRef. The checks run in this order: the
 * transaction is still active, its owner is alive, it can be joined, and finally the age of a
 * finished transaction's pending publish. If every check falls through, action is left unchanged.
 */
package com.galmelio.plus

import com.galmelio.plus.DualViewModel.PolicyTx
import kotlin.jvm.internal.Ref

internal class BusyWaiterCheck(
    private val coord: PolicyTxCoordinator,
    private val tx: PolicyTx,
    private val action: Ref.IntRef,
    private val model: DualViewModel
) {
    // action: -1 tx no longer active, 1 stop waiting, 2 joined the running tx
    suspend operator fun invoke() {
        // A failed read counts as null, so any read error reports -1.
        val myActiveTx = try { coord.activeTx.get() } catch (e: Exception) { null }
        if (myActiveTx !== tx) {
            action.element = -1
            return
        }
        // A failed read counts as a dead owner and stops the wait.
        val aliveNow = try { tx.ownerAlive.get() } catch (e: Exception) { false }
        if (!aliveNow) {
            action.element = 1
            return
        }
        if (model.canJoinTx(tx)) {
            // adoptionEpoch is incremented before 2 is reported, and an exception here still
            // reports 2.
            try { tx.adoptionEpoch.incrementAndGet() } catch (e: Exception) {}
            action.element = 2
            return
        }
        val txDone = try { tx.deferred.isCompleted || tx.deferred.isCancelled } catch (e: Exception) { false }
        if (txDone) {
            val pendingRef = try { coord.pendingPublish.get() } catch (e: Exception) { null }
            // A pending publish only counts if it carries this transaction's txId and key.
            val pendingValid = pendingRef != null && pendingRef.txId == tx.txId && pendingRef.key == tx.key
            if (!pendingValid) {
                action.element = 1
                return
            }
            val pendingAtNanos = try { coord.pendingPublishAtNanos.get() } catch (e: Exception) { 0L }
            val nowNanos = try { System.nanoTime() } catch (e: Exception) { 0L }
            // A zero stamp, including one from a failed read, means there is no publish time, so
            // the wait stops.
            if (pendingAtNanos == 0L) {
                action.element = 1
                return
            }
            // If nanoTime is behind the stamp, the age check is skipped and action stays
            // unchanged; for example, a stamp of 5_000_000_000 and now of 7_500_000_000 give 2500
            // ms, which is checked against policyIoTimeoutMs.
            if (nowNanos >= pendingAtNanos) {
                val elapsedMs = (nowNanos - pendingAtNanos) / 1_000_000
                if (elapsedMs >= model.policyIoTimeoutMs) {
                    action.element = 1
                    return
                }
            }
        }
    }
}
