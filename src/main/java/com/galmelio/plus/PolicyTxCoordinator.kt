/*
 * Coordinates one policy write at a time and publishes each settled result in revision order.
 * tryClaimWrite installs the claiming transaction in activeTx. A completion method then releases
 * it under commitMutex and stages a placeholder in pendingPublish, stamped with the next
 * committedRevision. stageRealPayload swaps that placeholder for the real payload with the same
 * revision and advances latest. The emit methods push results to the settled SharedFlow and clear
 * the matching pending entry. A placeholder dropped by recovery, discard or drop leaves a txId:key
 * tombstone, and later stage or emit calls for that identity are refused. A repair-hint flag is
 * mirrored to an optional store under the object monitor.
 */
package com.galmelio.plus

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * [PolicyTxCoordinator] coordinates policy transaction claims, revision stamping
 * and publication of settled policy state.
 */
class PolicyTxCoordinator(
    private val repairHintStore: RepairHintStore? = null
) {

    /**
     * Invoked under commitMutex just before the activeTx compare-and-set in both claim-completion
     * methods; anything it throws is swallowed.
     */
    internal var beforeClaimCasSeamForTests: (() -> Unit)? = null
    /**
     * Invoked in dropStagedPlaceholderIfMatch after pendingPublish has been read and before the
     * placeholder checks and compare-and-set, so a test can change state in that window.
     */
    internal var beforeDropCasSeamForTests: (() -> Unit)? = null
    /**
     * When set, withCommitLock throws the returned Throwable before taking commitMutex;
     * resetForTest clears it.
     */
    internal var commitLockFailForTests: (() -> Throwable)? = null

    // ── CAS State ────────────────────────────────────────────────────
    val activeTx = AtomicReference<DualViewModel.PolicyTx?>(null)
    /**
     * Within this class it is only reset to null by resetForTest.
     */
    val lastKnownPolicyDraft = AtomicReference<Set<String>?>(null)

    // ── Transaction Sequencing ───────────────────────────────────────
    private val globalTxId = AtomicLong(0L)
    /**
     * Ids start at 1, because the counter starts at 0 and is incremented before it is returned.
     * resetForTest sets the counter back to 0, so ids repeat after a reset.
     */
    fun nextTxId(): Long = globalTxId.incrementAndGet()

    // ── Repair Hint ──────────────────────────────────────────────────
    private val _repairHint = MutableStateFlow(false)
    /**
     * Follows persisted.active. markRepairHint sets it true, acknowledgement and hook rebirth set
     * it false, and init sets it true when the loaded state is active.
     */
    val repairHint: StateFlow<Boolean> = _repairHint.asStateFlow()
    /**
     * The last state applied. It is replaced by the synchronized methods, by init when the store
     * returns a value, and by resetForTest. Before any load, generation is 0 and repairedVersion
     * is -1.
     */
    private var persisted: RepairHintState = RepairHintState(
        active = false,
        generation = 0L,
        repairedVersion = -1L,
    )
    /**
     * The getter is synchronized, so a reader sees a state written completely by the synchronized
     * writers.
     */
    internal val repairHintPersistedState: RepairHintState
        @Synchronized get() = persisted

    /**
     * If the hint is already active, only the flow is set true again; generation, repairedVersion
     * and the store stay untouched, so the argument of a repeat call is ignored. Otherwise the
     * generation grows by one. For example, an inactive state with generation 3 becomes active
     * with generation 4 and the given repairedVersion.
     */
    @Synchronized
    fun markRepairHint(repairedVersion: Long = -1L) {
        if (persisted.active) {
            _repairHint.value = true
            return
        }
        applyRepairHint(
            RepairHintState(
                active = true,
                generation = persisted.generation + 1L,
                repairedVersion = repairedVersion,
            )
        )
    }

    /**
     * Keeps generation and repairedVersion and only turns active off. The store is written even
     * when the hint was already inactive.
     */
    @Synchronized
    fun acknowledgeRepairHint() {
        applyRepairHint(persisted.copy(active = false))
    }

    /**
     * Has the same effect on state, flow and store as acknowledgeRepairHint.
     */
    @Synchronized
    internal fun clearOnVerifiedHookRebirth() {
        applyRepairHint(persisted.copy(active = false))
    }

    /**
     * Updates the memory, then the flow, then the store. A failing save is swallowed, so memory
     * and flow keep the new value even when it is not persisted.
     */
    @Synchronized
    private fun applyRepairHint(next: RepairHintState) {
        persisted = next
        _repairHint.value = next.active
        try {
            repairHintStore?.save(next)
        } catch (_: Throwable) {
        }
    }

    // ── Lock Discipline ──────────────────────────────────────────────
    val writeMutex = Mutex()
    /**
     * Guards claiming, completion, staging, recovery, retirement and discard. A kotlinx Mutex is
     * not reentrant, so a block passed to withCommitLock must not call those suspend methods; the
     * *Locked helpers are for callers that already hold the lock.
     */
    val commitMutex = Mutex()

    // ── Revision & Pending State ─────────────────────────────────────
    /**
     * Monotonic revision counter; stamped onto claimed payloads.
     */
    val committedRevision = AtomicLong(0L)

    /**
     * Holds the payload staged under the current claim: first a placeholder (not known, empty msg)
     * from a completion method, then possibly the real payload from stageRealPayload. It is
     * cleared by the emit paths, recovery, retirement, discard and drop.
     */
    val pendingPublish = AtomicReference<PolicySettled?>(null)

    /**
     * Wall-clock time (ms) at which the pending payload was staged.
     */
    val pendingPublishAtMs = AtomicLong(0L)
    /** Monotonic staging time (nanos), used for age proofs. */
    val pendingPublishAtNanos = AtomicLong(0L)

    /**
     * PolicyTx object identity of the current placeholder owner.
     * Only completed/cancelled owner can be recovered.
     */
    val pendingOwner = AtomicReference<DualViewModel.PolicyTx?>(null)
    /**
     * Observable generation of recovered placeholders.
     * Incremented on each successful orphan drop.
     */
    val orphanDropGen = AtomicLong(0L)
    /**
     * Max observed rev of any placeholder that successfully went through drop/recovery.
     * -1 means no placeholder has ever been recovered.
     */
    val orphanDropRev = AtomicLong(-1L)
    /**
     * Incremented only when retireStagedRealPresentInLatestLocked removes a staged real payload.
     */
    val retiredRealCount = AtomicLong(0L)

    /**
     * Claim tombstones with composite key (txId + ":" + key) and the dropped rev as value.
     * Bounded at 512 entries; when full, the entry with the lowest rev is evicted if older than the new one.
     */
    val claimTombstones = ConcurrentHashMap<String, Long>()
    /**
     * Counts drops refused because the tombstone map was full and had no entry with a lower
     * revision to evict.
     */
    val tombstoneRejects = AtomicLong(0L)
    /**
     * Counts tombstones evicted to make room for one with a higher revision.
     */
    val tombstoneEvictions = AtomicLong(0L)
    /**
     * Counts tombstones removed by removeClaimTombstone once a real payload was found to have won
     * the race.
     */
    val tombstoneRollbacks = AtomicLong(0L)

    /**
     * Counts every time a payload with rev -1 reaches the latest-update path or is given a freshly
     * bumped revision.
     */
    val syntheticUnstampedBumps = AtomicLong(0L)
    /**
     * Ensures the synthetic-bump message is logged once until resetForTest clears it.
     */
    private val syntheticUnstampedBumpLogged = AtomicBoolean(false)

    /**
     * Written only through the compare-and-set in tryUpdateLatestMonotonic and by resetForTest.
     */
    private val _latest = MutableStateFlow<PolicySettled?>(null)

    /**
     * Latest settled state; only advanced monotonically by rev.
     */
    val latest: StateFlow<PolicySettled?> = _latest.asStateFlow()

    /**
     * Counts background emits that timed out or failed, and emit launches that threw.
     */
    val emitTimeoutDrops = AtomicLong(0L)
    /**
     * Counts every stage or emit call that was rejected as tombstoned, foreign, mismatched or
     * behind latest.
     */
    val emitSuperseded = AtomicLong(0L)

    /**
     * Replay 8 plus 8 extra slots lets tryEmit succeed without suspending while there is room.
     * With slow subscribers and a full buffer, tryEmit returns false and emitStaged falls back to
     * a suspending emit. awaitSettled searches the eight replayed values.
     */
    internal val _settled = MutableSharedFlow<PolicySettled>(replay = 8, extraBufferCapacity = 8)
    val settled: SharedFlow<PolicySettled> = _settled.asSharedFlow()

    // ── Internal Coroutine Scope ─────────────────────────────────────
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)


    /**
     * The checks run in order: epoch, then revision gate, then claim compare-and-set. An
     * unexpected error is also reported as CAS_LOSS.
     */
    enum class ClaimStagedVerdict {
        CLAIMED,
        REV_GATE_REJECTED,
        CAS_LOSS,
        EPOCH_STALE,
    }

    /**
     * Result of tryClaimWrite; an unexpected error is reported as BUSY.
     */
    enum class ClaimWriteResult { CLAIMED, BUSY, STALE }

    /**
     * A failing load counts as no stored state. A loaded state replaces the default even when it
     * is inactive, so its generation keeps counting from the stored value.
     */
    init {
        val initialRepair = try {
            repairHintStore?.load()
        } catch (_: Throwable) {
            null
        }
        if (initialRepair != null) {
            persisted = initialRepair
            if (initialRepair.active) {
                _repairHint.value = true
            }
        }
    }


    /**
     * Counts every call but logs only the first one after construction or reset.
     */
    private fun noteSyntheticUnstampedBump(where: String) {
        try { syntheticUnstampedBumps.incrementAndGet() } catch (_: Throwable) {}
        try {
            if (syntheticUnstampedBumpLogged.compareAndSet(false, true)) {
                logCoord("synthetic-unstamped-bump observed ($where): rev=-1 emit path taken — no production caller may emit/stage with rev == -1; claimed payloads only")
            }
        } catch (_: Throwable) {}
    }

    /**
     * Always returns false, so callers can return its result directly as the refusal.
     */
    private fun rejectTombstoneWithCount(txId: Long): Boolean {
        try { tombstoneRejects.incrementAndGet() } catch (_: Throwable) {}
        try {
            logCoord("tombstone bound full (512): no evictable (older) tombstone; reject drop txId=$txId (keep fence, pre-IO gate retries STALE)")
        } catch (_: Throwable) {}
        return false
    }

    /**
     * Writes the txId:key fence and returns true when the fence is present. An existing key has
     * its revision overwritten without a size check. A new key is inserted when the map holds
     * fewer than 512 entries. Otherwise the entry with the lowest revision is evicted only if that
     * revision is strictly lower than the new one. For example, with a full map whose lowest
     * revision is 40, revision 55 evicts it, while revision 40 or 30 is refused. Errors other than
     * cancellation return false.
     */
    internal fun tryInsertClaimTombstone(txId: Long, key: String, rev: Long): Boolean {
        return try {
            val tombKey = tombstoneKey(txId, key)
            // computeIfPresent returns null only when the key was absent, which selects the insert
            // path.
            if (claimTombstones.computeIfPresent(tombKey) { _, _ -> rev } == null) {
                if (claimTombstones.size >= 512) {
                    val oldest = try {
                        claimTombstones.entries.minByOrNull { it.value }
                    } catch (_: Throwable) {
                        null
                    }
                    // Ties are refused as well, so an entry is never evicted for a tombstone of
                    // equal revision.
                    if (oldest == null || oldest.value >= rev) {
                        return rejectTombstoneWithCount(txId)
                    }
                    val removed = try {
                        // The two-argument remove succeeds only if the entry still holds the
                        // observed revision. If another thread changed it, the drop is refused
                        // instead of evicting a newer fence.
                        claimTombstones.remove(oldest.key, oldest.value)
                    } catch (_: Throwable) {
                        false
                    }
                    if (!removed) {
                        return rejectTombstoneWithCount(txId)
                    }
                    try { tombstoneEvictions.incrementAndGet() } catch (_: Throwable) {}
                    try {
                        logCoord("tombstone bound full (512): evicted oldest ${oldest.key} rev=${oldest.value} for txId=$txId rev=$rev")
                    } catch (_: Throwable) {}
                    claimTombstones[tombKey] = rev
                } else {
                    claimTombstones[tombKey] = rev
                }
            }
            true
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * The removal is conditional on the revision, so a tombstone rewritten with a different
     * revision stays. The result is true only when this call removed the entry.
     */
    internal fun removeClaimTombstone(txId: Long, key: String, rev: Long): Boolean {
        return try {
            val removed = claimTombstones.remove(tombstoneKey(txId, key), rev)
            if (removed) {
                try { tombstoneRollbacks.incrementAndGet() } catch (_: Throwable) {}
                try {
                    logCoord("tombstone rolled back txId=$txId rev=$rev (lost pendingPublish CAS with real payload staged; truth via _latest)")
                } catch (_: Throwable) {}
            }
            removed
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Returns -1 if the increment throws.
     */
    internal fun bumpRevisionForTests(): Long {
        return try { committedRevision.incrementAndGet() } catch (ce: CancellationException) { throw ce } catch (_: Throwable) { -1L }
    }

    /**
     * Returns a fixed text naming the acquisition order, with commitMutex last. Nothing in this
     * class checks it.
     */
    internal fun policyTxLockOrder(): String = "opMutex->writeMutex->policyRevisionMutex->commitMutex"

    /**
     * Writes to standard error; a failure to print is swallowed.
     */
    private fun logCoord(msg: String) {
        try { System.err.println("[PolicyTxCoordinator] $msg") } catch (_: Exception) {}
    }

    /**
     * For example, txId 7 and key "a" give "7:a".
     */
    internal fun tombstoneKey(txId: Long, key: String): String = "$txId:$key"

    /**
     * Fails closed: if the lookup throws, the identity is treated as tombstoned, so stage and emit
     * refuse it.
     */
    internal fun isTombstoned(txId: Long, key: String): Boolean {
        return try {
            claimTombstones.containsKey(tombstoneKey(txId, key))
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Throwable) {
            true
        }
    }

    /**
     * Returns -1 if the read throws.
     */
    fun currentRevision(): Long {
        return try { committedRevision.get() } catch (ce: CancellationException) { throw ce } catch (_: Throwable) { -1L }
    }

    /**
     * The test hook can throw before the lock is taken. Because commitMutex is not reentrant, the
     * block must not call methods that take it again.
     */
    suspend fun <T> withCommitLock(block: suspend () -> T): T {
        commitLockFailForTests?.invoke()?.let { throw it }
        return commitMutex.withLock { block() }
    }

    /**
     * A stamped value replaces an empty or unstamped latest. Against a stamped latest it needs a
     * higher revision, or the same revision with the same txId and key, which makes re-applying a
     * value idempotent. With rev 5 in latest, rev 6 passes and rev 5 from another tx fails. An
     * unstamped incoming value passes only over an unstamped latest, and then only with a larger
     * txId or the same txId and key. For example, with latest at tx 4 and rev -1, tx 5 passes and
     * tx 3 fails.
     */
    private fun canAdvanceLatest(cur: PolicySettled?, incoming: PolicySettled): Boolean {
        if (cur == null) return true
        if (incoming.rev == -1L) {
            if (cur.rev != -1L) return false
            return !(incoming.txId <= cur.txId &&
                !(incoming.txId == cur.txId && incoming.key == cur.key))
        }
        if (cur.rev == -1L) return true
        if (incoming.rev > cur.rev) return true
        if (incoming.rev == cur.rev &&
            incoming.txId == cur.txId &&
            incoming.key == cur.key
        ) return true
        return false
    }

    /**
     * Re-reads latest and re-checks the rule on each of up to 8 attempts. It returns false when
     * the rule refuses or every compare-and-set lost. An unstamped payload is counted before the
     * loop, even if it is then refused.
     */
    private fun tryUpdateLatestMonotonic(incoming: PolicySettled): Boolean {
        if (incoming.rev == -1L) {
            noteSyntheticUnstampedBump("tryUpdateLatestMonotonic")
        }
        repeat(8) {
            val cur = _latest.value
            if (!canAdvanceLatest(cur, incoming)) return false
            if (_latest.compareAndSet(cur, incoming)) return true
        }
        try {
            logCoord("tryUpdateLatestMonotonic abandoned after 8 CAS attempts txId=${incoming.txId} rev=${incoming.rev} (converge via latest/resync, never force-write)")
        } catch (_: Exception) {
        }
        return false
    }

    /**
     * Uses compare-and-set on the observed owner, so an owner installed concurrently by another
     * claim is not cleared.
     */
    private fun clearPendingOwnerIfMatch(txId: Long, key: String) {
        val owner = try { pendingOwner.get() } catch (_: Exception) { null }
        try {
            if (owner != null && owner.txId == txId && owner.key == key) {
                pendingOwner.compareAndSet(owner, null)
            }
        } catch (_: Exception) {}
    }

    /**
     * A primary match needs the same txId and key, and the same revision unless rev is -1, which
     * matches any revision. After a primary match the method returns whether or not its
     * compare-and-set succeeded. Otherwise it tries to clear pendingPublish only if it holds
     * exactly the fallbackA object, then the fallbackB object. Each removal also clears the
     * matching owner.
     */
    private fun clearPendingAndOwnerIfMatch(
        txId: Long,
        key: String,
        rev: Long,
        fallbackA: PolicySettled? = null,
        fallbackB: PolicySettled? = null,
    ) {
        val cur = try { pendingPublish.get() } catch (_: Exception) { null }
        try {
            if (cur != null && cur.txId == txId && cur.key == key &&
                (cur.rev == rev || rev == -1L)
            ) {
                // The owner is cleared only when this call removed the pending entry itself.
                if (pendingPublish.compareAndSet(cur, null)) {
                    clearPendingOwnerIfMatch(cur.txId, cur.key)
                }
                return
            }
            try {
                if (fallbackA != null && pendingPublish.compareAndSet(fallbackA, null)) {
                    clearPendingOwnerIfMatch(fallbackA.txId, fallbackA.key)
                }
            } catch (_: Exception) {}
        } catch (_: Exception) {
            return
        }
        try {
            if (fallbackB != null && pendingPublish.compareAndSet(fallbackB, null)) {
                clearPendingOwnerIfMatch(fallbackB.txId, fallbackB.key)
            }
        } catch (_: Exception) {}
    }

    /**
     * Only the transaction held in activeTx (the same object) can complete, and an expectedEpoch
     * of -1 skips the epoch check. On success the revision is incremented and a stamped copy
     * replaces whatever was in pendingPublish, together with fresh timestamps and the owner. For
     * example, revision 4 stages the placeholder at rev 5. Errors other than cancellation return
     * false.
     */
    suspend fun completeWithRevision(
        tx: DualViewModel.PolicyTx,
        payload: PolicySettled,
        expectedEpoch: Long = -1L,
    ): Boolean {
        // The check runs before the lock is taken, so a non-placeholder payload throws
        // IllegalArgumentException instead of returning false.
        require(!payload.known && payload.msg.isEmpty()) {
            "completeWithRevision only accepts placeholder payloads (!known && msg.isEmpty())"
        }
        return commitMutex.withLock {
            try {
                if (expectedEpoch != -1L && tx.adoptionEpoch.get() != expectedEpoch) {
                    return@withLock false
                }
                try { beforeClaimCasSeamForTests?.invoke() } catch (_: Exception) {}
                if (activeTx.compareAndSet(tx, null)) {
                    val rev = committedRevision.incrementAndGet()
                    val stamped = try { payload.copy(rev = rev) } catch (_: Throwable) { payload }
                    pendingPublish.set(stamped)
                    try { pendingPublishAtMs.set(System.currentTimeMillis()) } catch (_: Throwable) {}
                    try { pendingPublishAtNanos.set(System.nanoTime()) } catch (_: Throwable) {}
                    try { pendingOwner.set(tx) } catch (_: Throwable) {}
                    true
                } else {
                    false
                }
            } catch (ce: CancellationException) {
                throw ce
            } catch (_: Throwable) {
                false
            }
        }
    }

    /**
     * Like completeWithRevision, but it adds a revision gate: unless revBefore is -1, the
     * committed revision must still equal it. With revBefore 4 and revision 4, the result is
     * CLAIMED at rev 5. If the revision is already 6, the result is REV_GATE_REJECTED and activeTx
     * is left alone, so the transaction still holds its claim.
     */
    suspend fun completeWithRevisionCheckedVerdict(
        tx: DualViewModel.PolicyTx,
        payload: PolicySettled,
        revBefore: Long,
        expectedEpoch: Long = -1L,
    ): ClaimStagedVerdict {
        require(!payload.known && payload.msg.isEmpty()) {
            "completeWithRevisionChecked only accepts placeholder payloads (!known && msg.isEmpty())"
        }
        return commitMutex.withLock {
            try {
                if (expectedEpoch != -1L && tx.adoptionEpoch.get() != expectedEpoch) {
                    ClaimStagedVerdict.EPOCH_STALE
                } else if (revBefore != -1L && committedRevision.get() != revBefore) {
                    ClaimStagedVerdict.REV_GATE_REJECTED
                } else {
                    try { beforeClaimCasSeamForTests?.invoke() } catch (_: Exception) {}
                    if (activeTx.compareAndSet(tx, null)) {
                        val rev = committedRevision.incrementAndGet()
                        val stamped = try { payload.copy(rev = rev) } catch (_: Throwable) { payload }
                        pendingPublish.set(stamped)
                        try { pendingPublishAtMs.set(System.currentTimeMillis()) } catch (_: Throwable) {}
                        try { pendingPublishAtNanos.set(System.nanoTime()) } catch (_: Throwable) {}
                        try { pendingOwner.set(tx) } catch (_: Throwable) {}
                        ClaimStagedVerdict.CLAIMED
                    } else {
                        ClaimStagedVerdict.CAS_LOSS
                    }
                }
            } catch (ce: CancellationException) {
                throw ce
            } catch (_: Throwable) {
                ClaimStagedVerdict.CAS_LOSS
            }
        }
    }

    /**
     * Reduces the verdict to a boolean; every outcome except CLAIMED gives false.
     */
    suspend fun completeWithRevisionChecked(
        tx: DualViewModel.PolicyTx,
        payload: PolicySettled,
        revBefore: Long,
        expectedEpoch: Long = -1L,
    ): Boolean = completeWithRevisionCheckedVerdict(tx, payload, revBefore, expectedEpoch) ==
        ClaimStagedVerdict.CLAIMED

    /**
     * Expects the caller to hold commitMutex, as tryRecoverStalePending does. It drops a
     * placeholder only when it is not owned by the live active claim and is old enough. The owner
     * record must match, and its deferred must be completed or cancelled. If there is no owner
     * record, recovery goes ahead and logs it. For example, a placeholder staged at 1_000_000_000
     * ns with now at 3_500_000_000 ns is 2500 ms old and passes a 2000 ms threshold. The return
     * value is the dropped placeholder, or null.
     */
    fun recoverStalePendingLocked(
        nowNanos: Long,
        staleThresholdMs: Long,
    ): PolicySettled? {
        val placeholder = try { pendingPublish.get() } catch (_: Exception) { null } ?: return null
        val activeNow = try { activeTx.get() } catch (_: Exception) { null }
        try {
            // The placeholder still belongs to the claim that is currently active.
            if (activeNow != null && activeNow.txId == placeholder.txId && activeNow.key == placeholder.key) return null
            if (placeholder.known) return null
            if (placeholder.msg.isNotEmpty()) return null
        } catch (_: Exception) {
            return null
        }
        val publishAtNanos = try { pendingPublishAtNanos.get() } catch (_: Exception) { 0L }
        // Zero means no staging time was recorded, so age cannot be proven.
        if (publishAtNanos == 0L) return null
        // A now value earlier than the staging time is treated as not stale, which also keeps the
        // age from going negative.
        if (nowNanos < publishAtNanos) return null
        val ageMs = try { (nowNanos - publishAtNanos) / 1_000_000L } catch (_: Exception) { 0L }
        if (ageMs < staleThresholdMs) return null
        val owner = try { pendingOwner.get() } catch (_: Exception) { null }
        if (owner == null) {
            logCoord("recover placeholder without owner record txId=${placeholder.txId} rev=${placeholder.rev} ageMs=$ageMs (legacy fallback)")
        } else {
            try {
                if (owner.txId != placeholder.txId) return null
                if (owner.key != placeholder.key) return null
                // The owner is still running, so its placeholder is not orphaned.
                if (!owner.deferred.isCompleted && !owner.deferred.isCancelled) return null
            } catch (_: Exception) {
                return null
            }
        }
        try {
            logCoord("recover stale placeholder txId=${placeholder.txId} rev=${placeholder.rev} ageMs=$ageMs (dropped, no truth)")
            // The fence goes in before the removal, so a late stage or emit for this identity is
            // refused. If the fence cannot be written, nothing is removed.
            if (!tryInsertClaimTombstone(placeholder.txId, placeholder.key, placeholder.rev)) return null
        } catch (_: Exception) {
            return null
        }
        // The compare-and-set succeeds only if pendingPublish still holds the exact placeholder
        // that was checked.
        val cas = try { pendingPublish.compareAndSet(placeholder, null) } catch (_: Exception) { false }
        if (cas) {
            try {
                val curOwner = pendingOwner.get()
                if (curOwner != null && curOwner.txId == placeholder.txId && curOwner.key == placeholder.key) {
                    pendingOwner.compareAndSet(curOwner, null)
                }
            } catch (_: Exception) {}
            // Keeps the maximum, so the value never falls. For example, a previous 7 stays 7 when
            // rev 5 is dropped.
            try { orphanDropRev.updateAndGet { prev -> if (placeholder.rev > prev) placeholder.rev else prev } } catch (_: Exception) {}
            try { orphanDropGen.incrementAndGet() } catch (_: Exception) {}
            return placeholder
        }
        return null
    }

    /**
     * Runs the recovery while holding commitMutex.
     */
    suspend fun tryRecoverStalePending(nowNanos: Long, staleThresholdMs: Long): PolicySettled? {
        return commitMutex.withLock {
            recoverStalePendingLocked(nowNanos, staleThresholdMs)
        }
    }

    /**
     * Expects the caller to hold commitMutex. It removes a real payload (known, or non-empty msg)
     * that is still staged after latest already shows the same txId, key and revision. It is
     * removed when its matching owner is completed or cancelled, or when its age reaches the
     * threshold. For example, with a running owner, an age of 500 ms and a threshold of 2000 ms,
     * it stays. No tombstone is written, because the value is already published in latest.
     */
    fun retireStagedRealPresentInLatestLocked(
        nowNanos: Long,
        staleThresholdMs: Long,
    ): PolicySettled? {
        val pending = try { pendingPublish.get() } catch (_: Exception) { null } ?: return null
        try {
            if (!pending.known && pending.msg.isEmpty()) return null
        } catch (_: Exception) {}
        val latestCur = try { _latest.value } catch (_: Exception) { null } ?: return null
        try {
            if (latestCur.txId == pending.txId && latestCur.key == pending.key &&
                latestCur.rev == pending.rev
            ) {} else {
                return null
            }
        } catch (_: Exception) { return null }
        val publishAtNanos = try { pendingPublishAtNanos.get() } catch (_: Exception) { 0L }
        if (publishAtNanos == 0L) return null
        if (nowNanos < publishAtNanos) return null
        val ageMs = try { (nowNanos - publishAtNanos) / 1_000_000L } catch (_: Exception) { 0L }
        val curOwner = try { pendingOwner.get() } catch (_: Exception) { null }
        val ownerDone = try {
            if (curOwner != null && curOwner.txId == pending.txId && curOwner.key == pending.key) {
                curOwner.deferred.isCompleted || curOwner.deferred.isCancelled
            } else {
                // Without an owner record, only age can justify retiring.
                if (curOwner == null) {
                    logCoord("retire staged real without owner record txId=${pending.txId} rev=${pending.rev} ageMs=$ageMs (requires age proof)")
                }
                false
            }
        } catch (_: Exception) { false }
        if (ageMs < staleThresholdMs && !ownerDone) return null
        val cas = try { pendingPublish.compareAndSet(pending, null) } catch (_: Exception) { false }
        if (!cas) return null
        try {
            val ownerAfterRetire = pendingOwner.get()
            if (ownerAfterRetire != null && ownerAfterRetire.txId == pending.txId && ownerAfterRetire.key == pending.key) {
                pendingOwner.compareAndSet(ownerAfterRetire, null)
            }
        } catch (_: Exception) {}
        try { retiredRealCount.incrementAndGet() } catch (_: Exception) {}
        try {
            logCoord("retire staged real present-in-latest txId=${pending.txId} rev=${pending.rev} ageMs=$ageMs")
        } catch (_: Exception) {}
        return pending
    }

    suspend fun tryRetireStagedReal(nowNanos: Long, staleThresholdMs: Long): PolicySettled? {
        return commitMutex.withLock {
            retireStagedRealPresentInLatestLocked(nowNanos, staleThresholdMs)
        }
    }

    /**
     * Drops the placeholder for exactly this txId and key under commitMutex, with no age or owner
     * check. It writes the fence first, then removes the placeholder by compare-and-set, and
     * returns true only if it removed it.
     */
    suspend fun discardOverrunPlaceholder(txId: Long, key: String): Boolean {
        return commitMutex.withLock {
            val pending = try { pendingPublish.get() } catch (_: Exception) { null }
            if (pending == null || pending.txId != txId || pending.key != key) return@withLock false
            val isPlaceholder = try { !pending.known && pending.msg.isEmpty() } catch (_: Exception) { false }
            if (!isPlaceholder) return@withLock false
            if (!tryInsertClaimTombstone(pending.txId, pending.key, pending.rev)) return@withLock false
            val cas = try { pendingPublish.compareAndSet(pending, null) } catch (_: Exception) { false }
            if (!cas) return@withLock false
            try {
                val curOwner = pendingOwner.get()
                if (curOwner != null && curOwner.txId == pending.txId && curOwner.key == pending.key) {
                    pendingOwner.compareAndSet(curOwner, null)
                }
            } catch (_: Exception) {}
            try { orphanDropRev.updateAndGet { prev -> if (pending.rev > prev) pending.rev else prev } } catch (_: Exception) {}
            try { orphanDropGen.incrementAndGet() } catch (_: Exception) {}
            try {
                logCoord("discard overrun placeholder txId=${pending.txId} rev=${pending.rev} (budget overrun, no real)")
            } catch (_: Exception) {}
            true
        }
    }

    /**
     * Turns a claimed placeholder into the real payload. The identity must not be tombstoned,
     * pendingPublish must hold the same txId and key, and the payload revision must be -1 or the
     * claim revision. The payload is then stamped with the claim revision and latest is advanced.
     * For example, with a placeholder of tx 9 at rev 12, a payload of tx 9 with rev -1 is staged
     * at 12. If latest is already at 13, it is refused and the placeholder is cleared. An error,
     * including the revision check below, returns null.
     */
    suspend fun stageRealPayload(payload: PolicySettled): PolicySettled? {
        return commitMutex.withLock {
            try {
                if (isTombstoned(payload.txId, payload.key)) {
                    emitSuperseded.incrementAndGet()
                    logCoord("stage rejected (tombstoned) txId=${payload.txId} key=${payload.key} rev=${payload.rev} (dropped placeholder identity, must re-claim)")
                    return@withLock null
                }
                val pending = try { pendingPublish.get() } catch (_: Exception) { null }
                if (pending == null || pending.txId != payload.txId || pending.key != payload.key) {
                    if (pending == null) {
                        emitSuperseded.incrementAndGet()
                        logCoord("stage rejected (no pending claim) txId=${payload.txId} key=${payload.key} rev=${payload.rev} (must re-claim, never borrow current rev)")
                        return@withLock null
                    }
                    emitSuperseded.incrementAndGet()
                    logCoord("stage superseded txId=${payload.txId} rev=${payload.rev} by pending txId=${pending.txId} rev=${pending.rev}")
                    return@withLock null
                }
                if (payload.rev != -1L && payload.rev != pending.rev) {
                    emitSuperseded.incrementAndGet()
                    logCoord("stage rejected (rev mismatch) txId=${payload.txId} payloadRev=${payload.rev} claimRev=${pending.rev}")
                    return@withLock null
                }
                val claimedRev = pending.rev
                val stamped = try {
                    // The original object is kept when its revision already equals the claim
                    // revision.
                    if (payload.rev != -1L && payload.rev == claimedRev) payload else payload.copy(rev = claimedRev)
                } catch (_: Exception) { payload }
                require(stamped.rev == claimedRev) {
                    "stageRealPayload: staged payload rev ${stamped.rev} != claim rev $claimedRev (txId=${payload.txId})"
                }
                val ok = try { tryUpdateLatestMonotonic(stamped) } catch (_: Exception) { false }
                // Only the claimed placeholder is replaced: one that a lock-free drop removed
                // meanwhile stays removed, so its tombstone and the orphan count stay true.
                if (ok && pendingPublish.compareAndSet(pending, stamped)) {
                    // pendingPublish now holds the real payload with a fresh timestamp. The owner
                    // is left in place, so retirement can check whether it has finished.
                    try { pendingPublishAtMs.set(System.currentTimeMillis()) } catch (_: Exception) {}
                    try { pendingPublishAtNanos.set(System.nanoTime()) } catch (_: Exception) {}
                    return@withLock stamped
                }
                try {
                    // Latest is already ahead of the claim, or the placeholder was dropped, so the
                    // placeholder (if it is still the same object) and its owner are cleared and
                    // do not linger.
                    if (pendingPublish.compareAndSet(pending, null)) {
                        clearPendingOwnerIfMatch(pending.txId, pending.key)
                    }
                } catch (_: Exception) {}
                val curLatest = try { _latest.value } catch (_: Exception) { null }
                emitSuperseded.incrementAndGet()
                logCoord("stage superseded txId=${payload.txId} rev=${stamped.rev} behind latest rev=${curLatest?.rev} txId=${curLatest?.txId}")
                return@withLock null
            } catch (ce: CancellationException) {
                throw ce
            } catch (_: Throwable) {
                null
            }
        }
    }
    /**
     * Allows one claim at a time: any active transaction gives BUSY. Unless expectedBaseRev is -1,
     * the committed revision must equal it. For example, an expected 4 against a revision of 5
     * gives STALE. pendingPublish is not consulted.
     */
    suspend fun tryClaimWrite(
        tx: DualViewModel.PolicyTx,
        expectedBaseRev: Long,
    ): ClaimWriteResult = commitMutex.withLock {
        try {
            if (activeTx.get() != null) return@withLock ClaimWriteResult.BUSY
            if (expectedBaseRev != -1L && committedRevision.get() != expectedBaseRev) {
                return@withLock ClaimWriteResult.STALE
            }
            activeTx.set(tx)
            ClaimWriteResult.CLAIMED
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Throwable) {
            ClaimWriteResult.BUSY
        }
    }

    /**
     * A tombstoned identity is refused, and so is any failure to check the tombstone. An unstamped
     * payload takes the revision of a pending entry with the same identity. A pending entry for
     * another identity refuses it. With no pending entry, or one still unstamped, the payload gets
     * a newly bumped revision. Next latest must advance. Then the payload is offered to settled
     * without suspending; if the buffer is full, a background emit is tried. Latest is the
     * authoritative value, and settled only carries notifications.
     */
    fun emitStaged(payload: PolicySettled) {
        try {
            if (isTombstoned(payload.txId, payload.key)) {
                emitSuperseded.incrementAndGet()
                logCoord("emit rejected (tombstoned) txId=${payload.txId} key=${payload.key} rev=${payload.rev} (must re-claim)")
                return
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Throwable) {
            emitSuperseded.incrementAndGet()
            logCoord("emit rejected (tombstone check failure) txId=${payload.txId} key=${payload.key} rev=${payload.rev} (fail-closed, must re-claim)")
            return
        }
        val unstamped = try {
            if (payload.rev == -1L) {
                val pending = try { pendingPublish.get() } catch (_: Exception) { null }
                if (pending != null && pending.txId == payload.txId &&
                    pending.key == payload.key && pending.rev != -1L
                ) {
                    payload.copy(rev = pending.rev)
                } else if (pending != null &&
                    (pending.txId != payload.txId || pending.key != payload.key)
                ) {
                    emitSuperseded.incrementAndGet()
                    logCoord("emit rejected (foreign pending) txId=${payload.txId} by pending txId=${pending.txId} rev=${pending.rev}")
                    return
                } else {
                    payload
                }
            } else payload
        } catch (_: Exception) { payload }
        // Still unstamped: bump a synthetic revision.
        val stamped = try {
            // Bumping spends a real revision. For example, with a committed revision of 8 the
            // payload gets rev 9 and the next claim gets rev 10.
            if (unstamped.rev == -1L) {
                noteSyntheticUnstampedBump("emitStaged")
                val rev = try { committedRevision.incrementAndGet() } catch (_: Exception) { -1L }
                unstamped.copy(rev = rev)
            } else unstamped
        } catch (_: Exception) { unstamped }
        val updated = try { tryUpdateLatestMonotonic(stamped) } catch (_: Exception) { false }
        if (!updated) {
            val curLatest = try { _latest.value } catch (_: Exception) { null }
            emitSuperseded.incrementAndGet()
            logCoord("emit superseded txId=${stamped.txId} rev=${stamped.rev} behind latest rev=${curLatest?.rev} txId=${curLatest?.txId}")
            // Even when latest is already ahead, a matching pending entry is cleared so that it
            // does not stay staged.
            clearPendingAndOwnerIfMatch(stamped.txId, stamped.key, stamped.rev)
            return
        }
        // tryEmit never suspends; it returns false only when the buffer has no room.
        val completed = try { tryEmitShared(stamped) } catch (_: Exception) { false }
        if (completed) {
            // The original and stamped objects are passed as identity fallbacks for when the txId,
            // key and revision match fails.
            clearPendingAndOwnerIfMatch(stamped.txId, stamped.key, stamped.rev, payload, stamped)
            return
        }
        try {
            // The scope runs under a SupervisorJob, so one failing launch does not cancel the
            // others. close cancels any launch still in flight.
            scope.launch {
                val finished = try {
                    // The emit is bounded to 2000 ms. A timeout counts as a drop, but latest
                    // already holds the value.
                    withTimeoutOrNull(2000L) {
                        _settled.emit(stamped)
                        true
                    } ?: false
                } catch (ce: CancellationException) { throw ce } catch (_: Exception) { false }
                if (!finished) {
                    emitTimeoutDrops.incrementAndGet()
                    val curLatest = try { _latest.value?.rev } catch (_: Exception) { null }
                    logCoord("emit timeout drop txId=${stamped.txId} rev=${stamped.rev} (lossless via latest rev=$curLatest, SharedFlow notifier dropped, converge via latest/resync)")
                } else {
                    val curLatest = try { _latest.value } catch (_: Exception) { null }
                    try {
                        // Reports a slow emit that landed after a higher revision had already
                        // reached latest; it is only counted and logged.
                        if (curLatest != null && stamped.rev != -1L && curLatest.rev != -1L && stamped.rev < curLatest.rev) {
                            emitSuperseded.incrementAndGet()
                            logCoord("overtake: stalled emit txId=${stamped.txId} rev=${stamped.rev} landed after latest rev=${curLatest.rev} txId=${curLatest.txId} (SharedFlow order violated, latest preserves order)")
                        }
                    } catch (_: Exception) {}
                }
                // The pending entry is cleared after the emit whether it finished or timed out.
                clearPendingAndOwnerIfMatch(stamped.txId, stamped.key, stamped.rev, payload, stamped)
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            try { emitTimeoutDrops.incrementAndGet() } catch (_: Exception) {}
            try {
                logCoord("emit launch failed txId=${stamped.txId} rev=${stamped.rev}: ${e.javaClass.name} (notifier dropped; converge via latest/resync)")
            } catch (_: Exception) {}
        }
    }

    /**
     * Takes no lock itself; the compare-and-set on pendingPublish settles the race with staging.
     * The fence is written first. If the compare-and-set loses because the same identity now has a
     * real payload at the placeholder revision, in pendingPublish or in latest, the fence is
     * rolled back so that the real payload is not refused. A successful drop clears the owner,
     * updates the orphan counters and returns true.
     */
    internal fun dropStagedPlaceholderIfMatch(txId: Long, key: String): Boolean {
        val pending = try { pendingPublish.get() } catch (_: Exception) { null }
        try { beforeDropCasSeamForTests?.invoke() } catch (_: Exception) {}
        if (pending == null) return false
        val isPlaceholder = try {
            pending.txId == txId && pending.key == key && !pending.known && pending.msg.isEmpty()
        } catch (_: Exception) { false }
        if (!isPlaceholder) return false
        if (!tryInsertClaimTombstone(pending.txId, pending.key, pending.rev)) return false
        val cas = pendingPublish.compareAndSet(pending, null)
        if (!cas) {
            // latestNow is a fresh read of pendingPublish, not of latest.
            val latestNow = try { pendingPublish.get() } catch (_: Exception) { null }
            val latestStillPlaceholder = try {
                latestNow != null && latestNow.txId == pending.txId && latestNow.key == pending.key &&
                    !latestNow.known && latestNow.msg.isEmpty()
            } catch (_: Exception) { false }
            val latestMatchesNonPlaceholder = try {
                latestNow != null && !latestStillPlaceholder &&
                    latestNow.txId == pending.txId && latestNow.key == pending.key &&
                    latestNow.rev == pending.rev &&
                    (latestNow.known || latestNow.msg.isNotEmpty())
            } catch (_: Exception) { false }
            // Checks latest, which already shows the claim revision once stageRealPayload has
            // succeeded.
            val realStaged = try {
                val latestCur = _latest.value
                !latestStillPlaceholder && latestCur != null &&
                    latestCur.txId == pending.txId && latestCur.key == pending.key &&
                    latestCur.rev == pending.rev
            } catch (_: Exception) { false }
            if (latestMatchesNonPlaceholder || realStaged) {
                removeClaimTombstone(pending.txId, pending.key, pending.rev)
            }
            return false
        }
        val curOwner = try { pendingOwner.get() } catch (_: Exception) { null }
        try {
            if (curOwner != null && curOwner.txId == pending.txId && curOwner.key == pending.key) {
                pendingOwner.compareAndSet(curOwner, null)
            }
        } catch (_: Exception) {}
        try { orphanDropRev.updateAndGet { prev -> if (pending.rev > prev) pending.rev else prev } } catch (_: Exception) {}
        try { orphanDropGen.incrementAndGet() } catch (_: Exception) {}
        try {
            logCoord("drop staged placeholder txId=${pending.txId} rev=${pending.rev} (stage rejected, no real payload)")
        } catch (_: Exception) {}
        return true
    }

    /**
     * Never suspends. A false result means no room in the buffer, or an error.
     */
    private fun tryEmitShared(s: PolicySettled): Boolean {
        return try { _settled.tryEmit(s) } catch (_: Exception) { false }
    }

    /**
     * The synchronous variant. Any pending entry that cannot stamp an unstamped value refuses it,
     * including a same-identity entry still at rev -1. A revision is bumped only when nothing is
     * pending. pendingPublish is never cleared here, and there is no background retry. Latest may
     * already have advanced even when the result is false because the buffer was full.
     */
    fun tryEmitSettled(s: PolicySettled): Boolean {
        try {
            if (isTombstoned(s.txId, s.key)) {
                emitSuperseded.incrementAndGet()
                logCoord("tryEmit rejected (tombstoned) txId=${s.txId} key=${s.key} rev=${s.rev}")
                return false
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Throwable) {
            emitSuperseded.incrementAndGet()
            logCoord("tryEmit rejected (tombstone check failure) txId=${s.txId} key=${s.key} rev=${s.rev}")
            return false
        }
        val stamped = try {
            if (s.rev == -1L) {
                val pending = try { pendingPublish.get() } catch (_: Exception) { null }
                if (pending != null && pending.txId == s.txId &&
                    pending.key == s.key && pending.rev != -1L
                ) {
                    s.copy(rev = pending.rev)
                } else if (pending != null) {
                    emitSuperseded.incrementAndGet()
                    logCoord("tryEmit rejected (foreign pending) txId=${s.txId} by pending txId=${pending.txId} rev=${pending.rev}")
                    return false
                } else {
                    noteSyntheticUnstampedBump("tryEmitSettled")
                    val rev = try { committedRevision.incrementAndGet() } catch (_: Exception) { -1L }
                    s.copy(rev = rev)
                }
            } else s
        } catch (_: Exception) { s }
        val updated = try { tryUpdateLatestMonotonic(stamped) } catch (_: Exception) { false }
        if (!updated) {
            val curLatest = try { _latest.value } catch (_: Exception) { null }
            emitSuperseded.incrementAndGet()
            logCoord("tryEmit superseded txId=${stamped.txId} rev=${stamped.rev} behind latest rev=${curLatest?.rev}")
            return false
        }
        return tryEmitShared(stamped)
    }

    /**
     * Delegates to emitStaged. The emit finishes on the scope only when the buffer is full, and
     * exceptions other than cancellation are swallowed.
     */
    fun emitSettledAsync(s: PolicySettled) {
        try {
            emitStaged(s)
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Exception) {
        }
    }

    /**
     * Matches on txId and key only, at any revision. It checks latest first, then the last eight
     * replayed values, and then waits on latest and settled together. Latest emits its current
     * value first, so a value set after the first check is still seen. It returns null on timeout,
     * and immediately when timeoutMs is zero or less.
     */
    suspend fun awaitSettled(txId: Long, key: String, timeoutMs: Long): PolicySettled? {
        try {
            val cached = _latest.value
            if (cached != null && cached.txId == txId && cached.key == key) return cached
        } catch (_: Exception) {}
        try {
            val cachedShared = _settled.replayCache.find { it.txId == txId && it.key == key }
            if (cachedShared != null) return cachedShared
        } catch (_: Exception) {}
        return try {
            withTimeoutOrNull(timeoutMs) {
                merge(latest.filterNotNull(), settled)
                    .first { s -> s.txId == txId && s.key == key }
            }
        } catch (ce: CancellationException) { throw ce } catch (_: Exception) { null }
    }

    /**
     * Releases the claim without stamping or staging anything. The compare-and-set uses object
     * identity, so only the current claimant can release it.
     */
    fun tryCompleteClaim(tx: DualViewModel.PolicyTx): Boolean {
        return try { activeTx.compareAndSet(tx, null) } catch (ce: CancellationException) { throw ce } catch (_: Throwable) { false }
    }

    // ── Test Support ─────────────────────────────────────────────────
    fun resetForTest() {
        // Restores every reference, counter, map and flow to its initial value and saves an
        // inactive repair hint with generation 0. It also unlocks either mutex if it is locked. It
        // takes neither the object monitor nor commitMutex.
        activeTx.set(null)
        globalTxId.set(0L)
        try { committedRevision.set(0L) } catch (_: Exception) {}
        try { pendingPublish.set(null) } catch (_: Exception) {}
        try { pendingPublishAtMs.set(0L) } catch (_: Exception) {}
        try { pendingPublishAtNanos.set(0L) } catch (_: Exception) {}
        try { pendingOwner.set(null) } catch (_: Exception) {}
        try { claimTombstones.clear() } catch (_: Exception) {}
        try { tombstoneRejects.set(0L) } catch (_: Exception) {}
        try { tombstoneEvictions.set(0L) } catch (_: Exception) {}
        try { tombstoneRollbacks.set(0L) } catch (_: Exception) {}
        try { syntheticUnstampedBumps.set(0L) } catch (_: Exception) {}
        try { syntheticUnstampedBumpLogged.set(false) } catch (_: Exception) {}
        try { orphanDropGen.set(0L) } catch (_: Exception) {}
        try { orphanDropRev.set(-1L) } catch (_: Exception) {}
        try { retiredRealCount.set(0L) } catch (_: Exception) {}
        try { _latest.value = null } catch (_: Exception) {}
        try { emitTimeoutDrops.set(0L) } catch (_: Exception) {}
        try { emitSuperseded.set(0L) } catch (_: Exception) {}
        // Clears replayed values, so awaitSettled cannot find results from before the reset.
        try { _settled.resetReplayCache() } catch (_: Exception) {}
        try { if (writeMutex.isLocked) writeMutex.unlock() } catch (_: Exception) {}
        try { commitLockFailForTests = null } catch (_: Exception) {}
        try { lastKnownPolicyDraft.set(null) } catch (_: Exception) {}
        try {
            persisted = RepairHintState(
                active = false,
                generation = 0L,
                repairedVersion = -1L,
            )
            _repairHint.value = false
            repairHintStore?.save(persisted)
        } catch (_: Exception) {}
        try { if (commitMutex.isLocked) commitMutex.unlock() } catch (_: Exception) {}
    }

    /**
     * Cancels the background emits. A cancelled emit rethrows cancellation, so the
     * pending-clearing step at the end of its block does not run.
     */
    fun close() {
        try { scope.cancel() } catch (_: Exception) {}
    }
}
