/*
 * Wraps injected storage lambdas for a package-name policy set and a boolean BBC flag, turning
 * read and write failures into typed results or defaults instead of exceptions, while rethrowing
 * CancellationException rather than absorbing it. Reads go through loadResult, which sanitizes the
 * raw set and sorts failures into Unavailable or Corrupt. Writes sanitize first and report success
 * as a Boolean. repairCorrupt chains an availability check, a best-effort backup, a clear via
 * saveRaw(null), and a reload that must return a known empty set. The corrupt-evidence probe and
 * the backup hook are set after construction.
 */
package com.galmelio.plus

import android.content.SharedPreferences
import com.galmelio.hook.PolicySource
import com.galmelio.hook.VersionPrefsView
import com.galmelio.hook.VersionProbeResult
import com.galmelio.hook.probeVersion
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * The hook-policy store's storage I/O is checked explicitly rather than trusted
 * not to throw: a failed read becomes [LoadResult.Unavailable], a failed write a
 * `false` return.
 *
 * The [loadBbcEnabledRaw] hook + [isBbcInjectionEnabled] / [setBbcInjectionEnabled]
 * group add the BBC policy bit alongside the core allowlist. Unlike [loadRaw], the
 * getter treats a missing key or a failed read as ON, not as [LoadResult.Unavailable].
 */
class HookPolicyStore(
    private val loadRaw: () -> Set<String>?,
    private val saveRaw: (Set<String>?) -> Boolean,
    private val isServiceAvailable: () -> Boolean = { true },
    private val repairProbe: (() -> LoadResult)? = null,
    // BBC policy bit. A null result means the key is missing.
    private val loadBbcEnabledRaw: () -> Boolean? = { null },
    private val saveBbcEnabledRaw: (Boolean) -> Boolean = { false },
) {

    // Set by noteInvalidVersionRepaired() and consumed once by
    // consumeInvalidVersionRepair(). Atomic so the swap is thread-safe.
    private val invalidVersionRepaired = AtomicBoolean(false)

    // Optional probe for on-disk corrupt evidence. Null is treated as
    // "not corrupt", the safe non-delete default.
    @Volatile private var corruptEvidenceProbe: (() -> Boolean)? = null

    // Backup hook invoked by repairCorrupt() with the current time in ms.
    // Defaults to skipping the backup; replaceable via setBackupHook().
    private var backupCorruptBestEffort: (Long) -> BackupOutcome = { _ -> BackupOutcome.Skipped }

    /** Marks that an invalid-version repair has completed. */
    internal fun noteInvalidVersionRepaired() {
        invalidVersionRepaired.set(true)
    }

    /**
     * Returns the current flag state and resets it to false, so each repair
     * is reported at most once.
     */
    fun consumeInvalidVersionRepair(): Boolean = invalidVersionRepaired.getAndSet(false)

    /**
     * BBC master hook policy. A missing or throwing read is ON and never throws.
     */
    fun isBbcInjectionEnabled(): Boolean = try {
        // The elvis maps a missing key (null) to true, so an absent setting reads as ON; a stored
        // false is the only way to get false.
        loadBbcEnabledRaw() ?: true
    } catch (e: CancellationException) {
        // Rethrown before the Throwable catch so cancellation propagates instead of becoming the
        // ON default; the same catch order recurs in the guarded calls below.
        throw e
    } catch (_: Throwable) {
        true
    }

    /**
     * Persists the BBC policy bit. Only [BbcWriteOutcome.Confirmed] is reported
     * as success.
     */
    fun setBbcInjectionEnabled(enabled: Boolean): Boolean =
        setBbcInjectionEnabledDetailed(enabled) is BbcWriteOutcome.Confirmed

    /** Internal BBC settings surface that preserves write uncertainty. */
    internal fun setBbcInjectionEnabledDetailed(enabled: Boolean): BbcWriteOutcome {
        return try {
            // With the default saveBbcEnabledRaw, which returns false, every write reports
            // Unknown, so setBbcInjectionEnabled returns false until a real saver is passed in.
            if (saveBbcEnabledRaw(enabled)) {
                BbcWriteOutcome.Confirmed(enabled)
            } else {
                BbcWriteOutcome.Unknown
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            BbcWriteOutcome.Unknown
        }
    }

    /**
     * Validator-explicit load for the repair path. When no repair-grade read
     * seam is wired, falls back to [loadResult]'s semantics.
     */
    fun loadForRepair(): LoadResult {
        // Without a repairProbe the repair path reads exactly as loadResult does, including its
        // Corrupt and Unavailable mapping.
        val probe = repairProbe ?: return loadResult()
        return try {
            probe()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            LoadResult.Unavailable
        }
    }

    /**
     * True only when the wired probe reports corrupt evidence. Any throw, a
     * false return or a missing probe yields false.
     */
    fun hasCorruptEvidence(): Boolean {
        // The volatile field is read once into a local, so a concurrent setCorruptEvidenceProbe
        // cannot change the probe between the null check and the call.
        val probe = corruptEvidenceProbe ?: return false
        return try {
            probe()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            false
        }
    }

    /** Wires the corrupt-evidence probe. */
    internal fun setCorruptEvidenceProbe(probe: () -> Boolean) {
        corruptEvidenceProbe = probe
    }

    /**
     * Typed-result read. A ClassCastException maps to [LoadResult.Corrupt],
     * any other failure to [LoadResult.Unavailable].
     */
    fun loadResult(): LoadResult = try {
        val raw = loadRaw()
        if (raw == null) {
            LoadResult.Unavailable
        } else {
            // Reads are sanitized as well as writes, so Known holds the same sanitized form that
            // save writes.
            LoadResult.Known(sanitizeHookPolicy(raw))
        }
    } catch (_: ClassCastException) {
        // This catch comes before the Throwable branch; a type mismatch from loadRaw is the only
        // failure reported as Corrupt rather than Unavailable.
        LoadResult.Corrupt
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
        LoadResult.Unavailable
    }

    /** Deprecated: Unknown collapses to empty. See
     *  [loadResult] for the typed surface. */
    @Deprecated(
        "Use loadResult()",
        ReplaceWith("loadResult()"),
    )
    // Known yields its packages and Unknown an empty set, so a caller cannot tell a failed read
    // from an empty policy.
    fun load(): Set<String> = when (val result = loadResult()) {
        is LoadResult.Known -> result.packages
        is LoadResult.Unknown -> emptySet()
    }

    /**
     * Sanitizes and persists the policy; any failure settles to false.
     */
    fun save(packages: Set<String>): Boolean = try {
        saveRaw(sanitizeHookPolicy(packages))
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
        false
    }

    /**
     * Removes the stored policy; never throws except on cancellation.
     */
    fun clear(): Boolean = try {
        // Writing null is the same clear that repairCorrupt performs, but without a backup or a
        // read-back check.
        saveRaw(null)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
        false
    }

    /**
     * Non-suspend, blocking repair. The service-availability check gates the
     * entire pipeline.
     *
     * Pipeline: backup-first-best-effort -> clear -> reload -> validate.
     *  - Backup failure does NOT short-circuit: the clear still runs. The
     *    returned outcome is [RepairResult.RepairedNoBackup] instead of
     *    [RepairResult.Repaired].
     *  - A throwing backup hook is recorded via [recordRepairBackupFailure].
     */
    @Suppress("ReturnCount")
    fun repairCorrupt(): RepairResult {
        val serviceAvailable = try {
            isServiceAvailable()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            false
        }
        // A throwing availability check counts as unavailable, and this return comes before the
        // backup hook or any write runs.
        if (!serviceAvailable) return RepairResult.ServiceUnavailable

        val now = try {
            System.currentTimeMillis()
        } catch (_: Throwable) {
            // If reading the clock throws, the backup hook receives 0 as its time.
            0L
        }
        val backupOutcome = try {
            backupCorruptBestEffort(now)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            recordRepairBackupFailure("hook threw (non-CE)")
        }
        // The counter and log calls are wrapped in runCatching so neither can stop the clear below
        // from running after a failed backup.
        if (backupOutcome == BackupOutcome.Failed) {
            runCatching { backupFailureCount.incrementAndGet() }
            runCatching { maybeLogFirstBackupFailure() }
        }

        val cleared = try {
            saveRaw(null)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            // A throwing clear ends the repair as RepairFailed at once, without the availability
            // recheck that a false return gets.
            return RepairResult.RepairFailed
        }
        if (!cleared) {
            // Disambiguate a service that went away (ServiceUnavailable) from
            // a genuine clear-write failure (RepairFailed).
            val availableNow = try {
                isServiceAvailable()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
                // Here a throwing check is taken as still available, the opposite of the first
                // check, so the result falls to RepairFailed.
                true
            }
            return if (!availableNow) RepairResult.ServiceUnavailable else RepairResult.RepairFailed
        }

        // Post-clear validation: reload through loadResult. Anything other than
        // a known empty set is RepairFailed.
        val reload = try {
            loadResult()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            return RepairResult.RepairFailed
        }
        // Only a Known empty set passes: if loadRaw returns null after the clear, loadResult gives
        // Unavailable and the repair reports RepairFailed even though the clear succeeded.
        return if (reload is LoadResult.Known && reload.packages.isEmpty()) {
            if (backupOutcome == BackupOutcome.Failed) {
                RepairResult.RepairedNoBackup
            } else {
                RepairResult.Repaired
            }
        } else {
            RepairResult.RepairFailed
        }
    }

    // Replaces the backup hook used by repairCorrupt().
    internal fun setBackupHook(hook: (Long) -> BackupOutcome) {
        // With the default hook, which returns Skipped, a successful repair reports Repaired
        // rather than RepairedNoBackup.
        backupCorruptBestEffort = hook
    }

}

/*
 * Provides a HookPolicyStore whose whitelist of package strings, version counter and boolean flag
 * live in a SharedPreferences provider fetched anew on every operation. Two process-wide atomic
 * maps, keyed weakly by provider, hold the shared state: remotePoison holds generation tokens plus
 * an overflow latch, and remoteCorruptEvidence records wrongly typed reads. A commit poisons its
 * provider just before writing and clears only its own token afterwards, and both steps bump the
 * generation. A load takes a poison snapshot before and after reading, and discards the read when
 * the generation moved or the provider is poisoned. A backup hook copies the whitelist under
 * BACKUP_KEY, removes legacy keys and verifies the copy by reading it back.
 */
/**
 * Key under which the backup hook writes its copy of the whitelist as a string set in the same
 * provider.
 */
const val BACKUP_KEY = "dual_policy.bak"

/** Prefix of legacy per-key backup slots; these are removed by the backup hook. */
internal const val BACKUP_LEGACY_PREFIX = "dual_policy.bak."

/**
 * Limit on the summed length of all whitelist entries; a larger whitelist makes the backup fail
 * instead of being cut down.
 */
const val BACKUP_MAX_CHARS = 4096

/**
 * At most this many legacy keys are removed per backup run; any beyond it stay in place during
 * that run.
 */
const val BACKUP_MIGRATION_MAX_KEYS = 512

/** Number of poison generations for which recorded corrupt evidence stays valid. */
const val EVIDENCE_GEN_TTL = 32L

/**
 * Once the live evidence entries reach this count, new evidence is dropped and existing entries
 * are kept.
 */
internal const val EVIDENCE_MAX_ENTRIES = 128

const val FALLBACK_CORRUPT_TYPE = "ClassCastException"

/**
 * When the live poison entries reach this count, prePoison sets the overflow latch, and from then
 * on load and the repair read reject every provider.
 */
const val POISON_MAX_ENTRIES = 128

/** Test-only seam, invoked at the start of every identity check. */
@Volatile
internal var testIdentityCheckHook: (() -> Unit)? = null

/**
 * Incremented each time prePoison hits POISON_MAX_ENTRIES; reset only by
 * resetRemotePoisonForTests.
 */
val poisonEvictCount = AtomicLong(0L)

/**
 * Incremented each time recordCorruptEvidence drops evidence at the size cap.
 */
val evidenceEvictCount = AtomicLong(0L)

/**
 * Incremented for each unverifiable (hash 0) or changed provider identity seen by
 * checkPrefsIdentityStable.
 */
val identityMismatchCount = AtomicLong(0L)

/**
 * Any throwable from printing is swallowed, so logging can never fail its caller.
 */
fun logStore(msg: String) {
    try { System.err.println("[HookPolicyStore] $msg") } catch (_: Throwable) {}
}

/** Providers that must not be trusted for reads, keyed weakly, with the generation token that poisoned them. */
val remotePoison: AtomicReference<PoisonState> = AtomicReference(PoisonState(emptyMap(), 0L))

/** Serializes version-bumping commits and flag writes. */
val versionCommitLock = Any()

/**
 * Set by the first overflow log; later overflow events stay silent until the reset clears it.
 */
val poisonOverflowOnceLogged = AtomicBoolean(false)

fun logPoisonOverflowOnce(where: String) {
    try {
        // compareAndSet lets exactly one caller log, even when several threads hit the overflow at
        // once.
        if (poisonOverflowOnceLogged.compareAndSet(false, true)) {
            logStore("poison overflow latch engaged ($where): all remote policy reads fail-closed permanently until process restart (resetRemotePoisonForTests is test-only; no production recovery path)")
        }
    } catch (_: Throwable) {}
}

/**
 * Clears every piece of process-global state declared here, each step guarded so one failure does
 * not stop the rest.
 */
fun resetRemotePoisonForTests() {
    remotePoison.set(PoisonState(emptyMap(), 0L))
    try { poisonOverflowOnceLogged.set(false) } catch (_: Throwable) {}
    try { backupFailureCount.set(0L) } catch (_: Throwable) {}
    try { backupFailureFirstLogAtMs.set(0L) } catch (_: Throwable) {}
    try { remoteCorruptEvidence.set(emptyMap()) } catch (_: Throwable) {}
    try {
        globalLastPrefsIdentity.set(null)
        testIdentityCheckHook = null
    } catch (_: Throwable) {}
    try { poisonEvictCount.set(0L) } catch (_: Throwable) {}
    try { evidenceEvictCount.set(0L) } catch (_: Throwable) {}
    try { identityMismatchCount.set(0L) } catch (_: Throwable) {}
}

/** Process-global last-seen provider instance, used when no own reference is passed. */
internal val globalLastPrefsIdentity: AtomicReference<SharedPreferences?> = AtomicReference(null)

/**
 * Used by the commit path: it records the provider without judging it, so the next load compares
 * against the instance that was written to.
 */
internal fun notePrefsIdentity(
    prefs: SharedPreferences,
    lastRef: AtomicReference<SharedPreferences?> = globalLastPrefsIdentity
) {
    try { lastRef.set(prefs) } catch (_: Throwable) {}
}

/**
 * Records [prefs] as the last seen provider and tells whether its identity can be trusted.
 * An unverifiable (hash 0) or changed identity is only accepted while no poison and no
 * corrupt evidence is pending.
 */
internal fun checkPrefsIdentityStable(
    prefs: SharedPreferences,
    lastRef: AtomicReference<SharedPreferences?> = globalLastPrefsIdentity
): Boolean {
    // Test-only seam for deterministic hash 0/mismatch simulation.
    testIdentityCheckHook?.invoke()
    // A hash of 0 is treated as unverifiable; an exception while hashing also yields 0.
    val h = try { System.identityHashCode(prefs) } catch (_: Throwable) { 0 }
    val prev = try { lastRef.get() } catch (_: Throwable) { null }
    // Because the new instance is stored first, a changed provider is reported only once; the next
    // call with that same instance finds prev === prefs and passes.
    try { lastRef.set(prefs) } catch (_: Throwable) {}             // always updated before any early return
    // Read errors count as pending (fail-closed).
    fun stalePending(): Boolean {
        // Any poison entry or the overflow latch counts, whichever provider it belongs to.
        val poisoned = try {
            val state = remotePoison.get()
            state.overflow || state.entries.isNotEmpty()
        } catch (ce: CancellationException) { throw ce } catch (_: Throwable) { true }
        val evidence = try {
            remoteCorruptEvidence.get().isNotEmpty()
        } catch (ce: CancellationException) { throw ce } catch (_: Throwable) { true }
        return poisoned || evidence
    }
    // Example: a hash of 0 with both maps empty returns true; the same hash with one poison entry
    // for another provider returns false.
    if (h == 0) {
        try { identityMismatchCount.incrementAndGet() } catch (_: Throwable) {}
        try { logStore("provider identity unverifiable (hash 0, fail-closed)") } catch (_: Throwable) {}
        return !stalePending()
    }
    // Reference comparison: an equal but distinct provider object still counts as changed.
    if (prev != null && prev !== prefs) {
        try { identityMismatchCount.incrementAndGet() } catch (_: Throwable) {}
        // hashes only, never the contents of the provider
        val prevH = try { System.identityHashCode(prev) } catch (_: Throwable) { 0 }
        val curH = try { System.identityHashCode(prefs) } catch (_: Throwable) { 0 }
        try { logStore("provider identity changed prevHash=$prevH curHash=$curH (unstable wrapper?)") } catch (_: Throwable) {}
        return !stalePending()
    }
    // The first call (prev is null) and a repeat of the same instance are accepted without
    // consulting the poison state.
    return true
}

/** Drops poison entries whose provider was garbage collected, without advancing the generation. */
fun tryPurgeStalePoisonNoBump() {
    // compareAndSet loop: if another thread replaced the state in between, the pruning is
    // recomputed from the new state. The generation is kept, so a running load does not treat the
    // purge as a commit.
    try {
        while (true) {
            val state = remotePoison.get()
            if (state.entries.isEmpty()) return
            val live = state.entries.filterKeys { it.get() != null }
            // No dead keys means no write, which leaves the state reference untouched.
            if (live.size == state.entries.size) return
            if (remotePoison.compareAndSet(state, PoisonState(live, state.gen, state.overflow))) return
        }
    } catch (_: Throwable) {}
}

/** Recorded ClassCastExceptions per provider, keyed weakly and tagged with the poison generation. */
val remoteCorruptEvidence: AtomicReference<Map<WeakPrefKey, CorruptEvidence>> = AtomicReference(emptyMap())

/**
 * Remembers a ClassCastException for this provider at the current poison generation.
 * Dead entries are pruned; once the map is full, new evidence is dropped.
 */
private fun recordCorruptEvidence(prefs: SharedPreferences, cce: ClassCastException) {
    // Stays the default name if reading the exception class fails; it is stored as the type in the
    // evidence.
    var cls = "ClassCastException"
    try { cls = cce.javaClass.name } catch (_: Throwable) {}
    while (true) {
        val snap = try { remoteCorruptEvidence.get() } catch (_: Throwable) { return }
        // Dead weak keys are pruned into a fresh map; if pruning throws, the unpruned snapshot is
        // used.
        val live = if (snap.isEmpty()) snap else try {
            val pruned = LinkedHashMap<WeakPrefKey, CorruptEvidence>()
            for ((k, v) in snap) if (k.get() != null) pruned[k] = v
            pruned
        } catch (_: Throwable) { snap }
        val key = try { WeakPrefKey(prefs) } catch (_: Throwable) { return }
        if (live.containsKey(key)) {
            // An existing entry keeps its original generation, so recording again does not extend
            // its TTL window.
            if (live.size == snap.size) return // already recorded; only pruning may be published
            if (remoteCorruptEvidence.compareAndSet(snap, live)) return
            continue
        }
        // At the cap the new evidence is dropped, but any pruning of dead keys is still published.
        if (live.size >= EVIDENCE_MAX_ENTRIES) {
            try { evidenceEvictCount.incrementAndGet() } catch (_: Throwable) {}
            try { logStore("evidence bound drop-new (size cap $EVIDENCE_MAX_ENTRIES)") } catch (_: Throwable) {}
            if (live.size == snap.size) return
            if (remoteCorruptEvidence.compareAndSet(snap, live)) return
            continue
        }
        // The generation tag lets hasCorruptEvidence age the entry; a failed read tags it 0.
        val observedGen = try { remotePoison.get().gen } catch (_: Throwable) { 0L }
        val newMap = try { live + (WeakPrefKey(prefs) to CorruptEvidence("extra_whitelist_packages", cls, observedGen)) } catch (_: Throwable) { return }
        // A failed compareAndSet means a concurrent change, so the loop rebuilds from the fresh
        // snapshot.
        if (remoteCorruptEvidence.compareAndSet(snap, newMap)) return
    }
}

/** Removes the evidence of this provider together with entries of collected providers. */
private fun clearCorruptEvidence(prefs: SharedPreferences) {
    while (true) {
        val snap = try { remoteCorruptEvidence.get() } catch (_: Throwable) { return }
        if (snap.isEmpty()) return
        val dropped = try {
            val key = WeakPrefKey(prefs)
            val newMap = LinkedHashMap<WeakPrefKey, CorruptEvidence>()
            // Keeps only live entries for other providers, compared by reference, so the dead
            // entries go in the same write.
            for ((k, v) in snap) { val g = k.get(); if (g != null && g !== prefs) newMap[k] = v }
            newMap
        } catch (_: Throwable) { return }
        // Same size means nothing was removed, so no write is made.
        if (dropped.size == snap.size) return
        if (remoteCorruptEvidence.compareAndSet(snap, dropped)) return
    }
}

/**
 * True if a ClassCastException was recorded for this provider within [EVIDENCE_GEN_TTL] generations.
 * Stale evidence is dropped and reported as false.
 */
internal fun hasCorruptEvidence(prefs: SharedPreferences): Boolean {
    try {
        val evSnap = remoteCorruptEvidence.get()
        if (evSnap.isEmpty()) return false
        val ev = evSnap[WeakPrefKey(prefs)] ?: return false
        // If the generation cannot be read, observedGen is used, so the difference is 0 and the
        // evidence counts as fresh.
        val nowGen = try { remotePoison.get().gen } catch (_: Throwable) { ev.observedGen }
        // Example: evidence observed at gen 10 is still valid at gen 42 (difference 32) and stale
        // at gen 43.
        if (nowGen - ev.observedGen <= EVIDENCE_GEN_TTL) return true
    } catch (_: Throwable) { return false }
    // Stale path: removes this provider's entry along with dead ones, and reports false whether or
    // not the write succeeds.
    try {
        while (true) {
            val snap = remoteCorruptEvidence.get()
            if (snap.isEmpty()) return false
            val newMap = LinkedHashMap<WeakPrefKey, CorruptEvidence>()
            for ((k, v) in snap) { val g = k.get(); if (g != null && g !== prefs) newMap[k] = v }
            if (newMap.size == snap.size) return false
            if (remoteCorruptEvidence.compareAndSet(snap, newMap)) return false
        }
    } catch (_: Throwable) {}
    return false
}

/**
 * A lookup failure reads as not poisoned; callers also check overflow and the generation.
 */
private fun isPoisoned(state: PoisonState, prefs: SharedPreferences): Boolean =
    try { state.entries.containsKey(WeakPrefKey(prefs)) } catch (_: Throwable) { false }

/**
 * Poisons the provider under a new generation and returns that generation as its token.
 * When the map is full, the overflow latch is set instead of adding an entry.
 */
private fun prePoison(prefs: SharedPreferences): Long {
    // Each call bumps the generation and returns the new value as the token that clearPoison must
    // match.
    while (true) {
        val state = remotePoison.get()
        var entries: Map<WeakPrefKey, Long> = if (state.entries.isEmpty()) state.entries else try {
            state.entries.filterKeys { it.get() != null }
        } catch (_: Throwable) { state.entries }
        if (entries.isNotEmpty()) {
            // Drops this provider's old entry, so poisoning again replaces its token instead of
            // taking a second slot toward the cap.
            try { entries = entries.filterKeys { it.get() !== prefs } } catch (_: Throwable) {}
        }
        // At the cap no entry is added, but the generation still advances and the latch stays set;
        // only resetRemotePoisonForTests clears overflow.
        if (entries.size >= POISON_MAX_ENTRIES) {
            try { poisonEvictCount.incrementAndGet() } catch (_: Throwable) {}
            try { logStore("poison bound drop-new + overflow latch (size cap $POISON_MAX_ENTRIES)") } catch (_: Throwable) {}
            val next = state.gen + 1L
            // If building the state fails, the current generation is returned unchanged and no
            // entry carries it.
            val latched = try { PoisonState(entries, next, true) } catch (_: Throwable) { return state.gen }
            if (remotePoison.compareAndSet(state, latched)) return next
            continue
        }
        // Example: at gen 5 the provider gets token 6 and the state moves to gen 6.
        val next = state.gen + 1L
        val updated = try {
            PoisonState(entries + (WeakPrefKey(prefs) to next), next, state.overflow)
        } catch (_: Throwable) { return state.gen }
        if (remotePoison.compareAndSet(state, updated)) return next
    }
}

/**
 * Each call takes a fresh token, which outdates any token an in-flight commit holds for this
 * provider.
 */
private fun ensurePoisoned(prefs: SharedPreferences): Long = prePoison(prefs)

/** Removes the poison of this provider only if it still carries [ownToken]. */
private fun clearPoison(prefs: SharedPreferences, ownToken: Long): Boolean {
    while (true) {
        val state = remotePoison.get()
        val token = try { state.entries[WeakPrefKey(prefs)] } catch (_: Throwable) { null }
        // No entry for this provider: there is nothing of ours to clear, so dead keys are pruned
        // and success is reported.
        if (token == null) {
            if (state.entries.isEmpty()) return true
            val live = try { state.entries.filterKeys { it.get() != null } } catch (_: Throwable) { return true }
            if (live.size == state.entries.size) return true
            if (!remotePoison.compareAndSet(state, PoisonState(live, state.gen, state.overflow))) continue
            return true
        }
        // A different token means the provider was poisoned again after this commit prepared, so
        // that newer poison is left in place.
        if (token != ownToken) return false
        val remaining = try {
            state.entries.filterKeys { val g = it.get(); g != null && g !== prefs }
        } catch (_: Throwable) { return false }
        // Bumping the generation on removal makes any load that read during the commit see a
        // changed gen and discard its value.
        if (remotePoison.compareAndSet(state, PoisonState(remaining, state.gen + 1L, state.overflow))) return true
    }
}

/** Delegates to [PolicySource.sanitize]. */
internal fun sanitizeHookPolicy(raw: Set<String>): Set<String> = PolicySource.sanitize(raw)

val backupFailureCount = AtomicLong(0L)

/**
 * Time of the last logged backup-failure message; 0 means none has been logged yet.
 */
val backupFailureFirstLogAtMs = AtomicLong(0L)

/** Logs a backup failure at most once per day. */
internal fun maybeLogFirstBackupFailure(nowMs: Long = System.currentTimeMillis()) {
    try {
        val last = backupFailureFirstLogAtMs.get()
        // Example: last logged at T; a failure at T + 86_399_999 ms stays silent, and one at T +
        // 86_400_000 ms logs again.
        if (last != 0L && nowMs - last < 86_400_000L) return
        // compareAndSet lets one of several concurrent callers log and move the timestamp.
        if (backupFailureFirstLogAtMs.compareAndSet(last, nowMs)) {
            logStore("repair backup failure observed; deleted draft evidence not preserved")
        }
    } catch (_: Throwable) {}
}

/**
 * Always returns Failed, so the backup hook can return its result directly.
 */
internal fun recordRepairBackupFailure(
    whereDesc: String
): BackupOutcome {
    try { logStore("repair backup $whereDesc; evidence NOT preserved") } catch (_: Throwable) {}
    try { maybeLogFirstBackupFailure() } catch (_: Throwable) {}
    return BackupOutcome.Failed
}

/**
 * The provider lambda is called anew on each operation. ownIdentityRef gives this store its own
 * identity history, separate from globalLastPrefsIdentity.
 */
public fun remoteHookPolicyStore(provider: () -> SharedPreferences?): HookPolicyStore {
    val ownIdentityRef = AtomicReference<SharedPreferences?>(null)
    // Filled in after construction; a commit finishing before that finds null and skips the repair
    // note.
    val storeRef = AtomicReference<HookPolicyStore?>(null) // lets the commit callback reach the store

    // Any error other than cancellation reads as no provider.
    fun providerSnapshot(): SharedPreferences? =
        try { provider() } catch (ce: CancellationException) { throw ce } catch (_: Throwable) { null }

    val store = HookPolicyStore(
        // whitelist read; null when the provider is unavailable, untrusted or poisoned
        load@{
            // Load returns null for a missing, unstable, poisoned or latched provider and for a
            // read that overlapped a commit.
            val validated = providerSnapshot() ?: return@load null
            try {
                if (!checkPrefsIdentityStable(validated, ownIdentityRef)) return@load null
            } catch (ce: CancellationException) {
                throw ce
            } catch (_: Throwable) {
                return@load null
            }
            // The purge keeps the generation, so it cannot invalidate this or any concurrent load.
            try { tryPurgeStalePoisonNoBump() } catch (_: Throwable) {}
            // s0 is taken before reading; prePoison and clearPoison both bump gen, so an equal gen
            // afterwards means no commit started or ended during the read.
            val s0 = remotePoison.get()
            if (!s0.overflow && !isPoisoned(s0, validated)) {
                val set = try {
                    val read = (validated.getStringSet("extra_whitelist_packages", emptySet()) ?: emptySet()).toSet()
                    val s1 = remotePoison.get()
                    // a commit started meanwhile: the value read may be stale
                    if (s1.gen != s0.gen || s1.overflow) return@load null
                    if (isPoisoned(s1, validated)) return@load null
                    read
                } catch (ce: CancellationException) {
                    throw ce
                } catch (e: ClassCastException) {
                    try { ensurePoisoned(validated) } catch (_: Exception) {}
                    try { recordCorruptEvidence(validated, e) } catch (_: Exception) {}
                    throw e
                } catch (_: Throwable) {
                    // Any other read failure poisons the provider, so later loads fail until a
                    // commit clears it with its token.
                    try { ensurePoisoned(validated) } catch (_: Exception) {}
                    return@load null
                }
                // A consistent read clears this provider's evidence, which is the store's sign the
                // cell is readable again.
                try { clearCorruptEvidence(validated) } catch (_: Throwable) {}
                return@load set
            }
            // Only the overflow case is logged; a poisoned provider returns null silently.
            if (s0.overflow) {
                try { logPoisonOverflowOnce("load") } catch (_: Throwable) {}
            }
            null
        },
        // whitelist write with version bump; the provider stays poisoned until the commit succeeds
        cmt@{ set ->
            val validated = providerSnapshot()
            var committed = false
            if (validated != null) {
                // The identity is noted without checking, so the next load compares against the
                // instance this commit wrote to.
                try { notePrefsIdentity(validated, ownIdentityRef) } catch (_: Throwable) {}
                var prepared: Long? = null
                var repairedInvalid = false
                try {
                    // The lock serializes the read, increment and write of the version across
                    // every store in the process and with flag writes.
                    val ok = synchronized(versionCommitLock) {
                        // A cancellation raised inside the probe is captured here and rethrown
                        // after probeVersion returns, whatever probeVersion does with it.
                        val cancellation = AtomicReference<CancellationException?>()
                        val probe = object : VersionPrefsView {
                            override fun containsVersion(): Boolean = try {
                                validated.contains("extra_whitelist_version")
                            } catch (ce: CancellationException) { cancellation.set(ce); throw ce }
                            override fun readVersion(defValue: Long): Long = try {
                                validated.getLong("extra_whitelist_version", defValue)
                            } catch (ce: CancellationException) { cancellation.set(ce); throw ce }
                        }
                        val result = probeVersion(probe)
                        cancellation.get()?.let { throw it }
                        // An unavailable version abandons the commit before any poisoning, so
                        // nothing has to be undone.
                        if (result is VersionProbeResult.Unavailable) {
                            false
                        } else {
                            // An invalid stored version counts as 0 and is reported as repaired
                            // once the commit succeeds.
                            repairedInvalid = result is VersionProbeResult.Invalid
                            val prior: Long = when (result) {
                                VersionProbeResult.Absent,
                                VersionProbeResult.Invalid,
                                VersionProbeResult.Unavailable -> 0L
                                is VersionProbeResult.Present -> result.value
                            }
                            // Example: a prior value of 41 gives 42; a prior value of
                            // Long.MAX_VALUE - 1 or above restarts at 1, so the counter never
                            // overflows.
                            val next = if (prior >= Long.MAX_VALUE - 1) 1L else prior + 1
                            // A null set removes the whitelist key instead of storing an empty
                            // set.
                            val editor = if (set == null) validated.edit().remove("extra_whitelist_packages")
                            else validated.edit().putStringSet("extra_whitelist_packages", set.toSet())
                            // A failed version put abandons the commit before poisoning.
                            try { editor.putLong("extra_whitelist_version", next) }
                            catch (ce: CancellationException) { throw ce }
                            catch (_: Throwable) { return@synchronized false }
                            // Poisoning immediately before commit() makes loads during the write
                            // fail; the returned token ties the later clearPoison to this commit.
                            prepared = prePoison(validated)
                            editor.commit()
                        }
                    }
                    committed = ok
                    // Poison is cleared only with this commit's token, and evidence only when that
                    // clear succeeded.
                    if (committed) {
                        val token = prepared
                        if (token != null && clearPoison(validated, token)) {
                            try { clearCorruptEvidence(validated) } catch (_: Exception) {}
                        }
                    } else {
                        // commit() returned false after poisoning, so a fresh token keeps the
                        // provider rejected and outdates the prepared one.
                        try { if (prepared != null) ensurePoisoned(validated) } catch (_: Exception) {}
                    }
                } catch (ce: CancellationException) {
                    // An exception after poisoning leaves the provider re-poisoned before it
                    // propagates, so a half-written cell is never read as trusted.
                    if (prepared != null) {
                        try { ensurePoisoned(validated) } catch (_: Exception) {}
                    }
                    throw ce
                } catch (e: Throwable) {
                    if (prepared != null) {
                        try { ensurePoisoned(validated) } catch (_: Exception) {}
                    }
                    throw e
                }
                // The repair note runs after the lock is released and only for a successful
                // commit.
                if (committed && repairedInvalid) {
                    try { storeRef.get()?.noteInvalidVersionRepaired() } catch (_: Throwable) {}
                }
            }
            committed
        },
        // provider reachable
        {
            // Reports only whether a provider exists; identity and poison are not consulted.
            try { provider() != null } catch (ce: CancellationException) { throw ce } catch (_: Throwable) { false }
        },
        // classified whitelist read
        repair@{
            // Classifying read: Known for a consistent value, Corrupt for a wrongly typed one,
            // Unavailable otherwise.
            val validated = try { provider() } catch (ce: CancellationException) { throw ce } catch (_: Throwable) { null }
                ?: return@repair LoadResult.Unavailable
            val stable = try {
                checkPrefsIdentityStable(validated, ownIdentityRef)
            } catch (ce: CancellationException) { throw ce } catch (_: Throwable) { false }
            if (!stable) return@repair LoadResult.Unavailable
            // The pre-read snapshot; failure to read it makes the result Unavailable rather than
            // guessed.
            val s0 = try { remotePoison.get() } catch (_: Throwable) { return@repair LoadResult.Unavailable }
            try {
                val set = (validated.getStringSet("extra_whitelist_packages", emptySet()) ?: emptySet()).toSet()
                val s1 = try { remotePoison.get() } catch (_: Throwable) { return@repair LoadResult.Unavailable }
                val poisoned = try {
                    // Poison or overflow in either snapshot counts; a failed check counts as
                    // poisoned.
                    s0.overflow || s1.overflow || isPoisoned(s0, validated) || isPoisoned(s1, validated)
                } catch (_: Throwable) { true }
                if (s0.overflow || s1.overflow) {
                    try { logPoisonOverflowOnce("repairProbe") } catch (_: Throwable) {}
                }
                // Known only when no commit overlapped the read and the provider is clean; the set
                // goes through PolicySource.sanitize.
                if (s1.gen == s0.gen && !s1.overflow && !poisoned) {
                    try { clearCorruptEvidence(validated) } catch (_: Throwable) {}
                    LoadResult.Known(sanitizeHookPolicy(set))
                } else {
                    // the generation moved on: an empty read is only trusted if the cell is really empty
                    val emptyCandidate = try { !poisoned && !s1.overflow && set.isEmpty() } catch (_: Throwable) { false }
                    if (emptyCandidate) {
                        val cellEmpty = try {
                            // Example: the gen moves from 7 to 8 during the read, the set is
                            // empty, the raw map has no entry and s2.gen is 8, so the result is
                            // Known of an empty set.
                            when (val v = validated.all["extra_whitelist_packages"]) {
                                null -> true
                                is Set<*> -> v.isEmpty()
                                else -> false
                            }
                        } catch (_: Throwable) { false }
                        val unchanged = try {
                            val s2 = remotePoison.get()
                            !s2.overflow && s2.gen == s1.gen && !isPoisoned(s2, validated)
                        } catch (_: Throwable) { false }
                        if (cellEmpty && unchanged) {
                            try { clearCorruptEvidence(validated) } catch (_: Throwable) {}
                            LoadResult.Known(sanitizeHookPolicy(set))
                        } else {
                            LoadResult.Unavailable
                        }
                    } else {
                        LoadResult.Unavailable
                    }
                }
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: ClassCastException) {
                try { ensurePoisoned(validated) } catch (_: Exception) {}
                try { recordCorruptEvidence(validated, e) } catch (_: Exception) {}
                LoadResult.Corrupt
            } catch (_: Throwable) {
                // Any other read failure poisons the provider, as in load.
                try { ensurePoisoned(validated) } catch (_: Exception) {}
                LoadResult.Unavailable
            }
        },
        // BBC injection flag read; null when unavailable
        {
            val prefs = providerSnapshot()
            if (prefs == null) {
                null
            } else {
                try {
                    // An absent flag reads as enabled; a read failure gives null, the same as a
                    // missing provider.
                    prefs.getBoolean("bbc_injection_enabled", true)
                } catch (ce: CancellationException) { throw ce } catch (_: Throwable) { null }
            }
        },
        // BBC injection flag write
        { enabled ->
            val prefs = providerSnapshot()
            var ok = false
            if (prefs != null) {
                try {
                    // Shares the commit lock, so a flag write never interleaves with a
                    // version-bumping commit.
                    synchronized(versionCommitLock) {
                        ok = prefs.edit().putBoolean("bbc_injection_enabled", enabled).commit()
                    }
                } catch (ce: CancellationException) { throw ce } catch (_: Throwable) {}
            }
            ok
        }
    )
    storeRef.set(store)
    store.setCorruptEvidenceProbe {
        // The provider is used without the identity check; a missing provider reports no evidence.
        val prefs = try { provider() } catch (ce: CancellationException) { throw ce } catch (_: Throwable) { null }
        if (prefs == null) false else hasCorruptEvidence(prefs)
    }
    // Copies the whitelist to BACKUP_KEY, removes legacy backup keys and verifies the copy by reading it back.
    store.setBackupHook { _: Long ->
        val prefs = try { provider() } catch (ce: CancellationException) { throw ce } catch (_: Throwable) { null }
            ?: return@setBackupHook recordRepairBackupFailure("provider unavailable")
        // Works on one snapshot of the whole map, taken once; failure ends with Failed before
        // anything is written.
        val all = try { prefs.all } catch (ce: CancellationException) { throw ce } catch (_: Throwable) { return@setBackupHook recordRepairBackupFailure("prefs.all threw") }
        // Legacy keys beyond BACKUP_MIGRATION_MAX_KEYS are left for another run; a failure here
        // only skips the removal.
        val legacyKeys = try {
            all.keys.filter { it.startsWith(BACKUP_LEGACY_PREFIX) }.take(BACKUP_MIGRATION_MAX_KEYS)
        } catch (_: Throwable) { emptyList<String>() }
        val raw = try { all["extra_whitelist_packages"] } catch (_: Throwable) { null }
        // backupSet stays null when there is no whitelist value, so only legacy removal can happen.
        val backupSet: Set<String>? = if (raw == null) null else {
            val asSetSnapshot: Set<String>? = try {
                (raw as? Set<*>)?.mapNotNull { it?.toString() }?.toSet()
            } catch (_: Throwable) { null }
            val snapshot: Set<String>? = if (asSetSnapshot != null) {
                try {
                    // Example: three entries of 2000 chars sum to 6000, above 4096, so the backup
                    // fails and the legacy keys are not removed.
                    val totalChars = asSetSnapshot.sumOf { it.length }
                    if (totalChars > BACKUP_MAX_CHARS) return@setBackupHook recordRepairBackupFailure("backup exceeds BACKUP_MAX_CHARS ($totalChars chars); marker is not content")
                    asSetSnapshot.map { if (it.length > BACKUP_MAX_CHARS) it.take(BACKUP_MAX_CHARS) else it }.toSet()
                } catch (ce: CancellationException) {
                    throw ce
                } catch (_: Throwable) {
                    null
                }
            } else {
                // a non-Set value is kept as a single string
                val s = try { raw.toString() } catch (_: Throwable) { null }
                try {
                    when {
                        s == null -> return@setBackupHook recordRepairBackupFailure(
                            "backup value not a Set and unreadable (" + raw.javaClass.simpleName.take(64) + "); marker is not content")
                        s.length > BACKUP_MAX_CHARS -> return@setBackupHook recordRepairBackupFailure(
                            "backup value not a Set and exceeds BACKUP_MAX_CHARS (" + s.length + " chars); marker is not content")
                        else -> setOf(s)
                    }
                } catch (ce: CancellationException) {
                    throw ce
                } catch (_: Throwable) {
                    null
                }
            }
            // An unreadable snapshot ends the run as Failed without writing.
            snapshot ?: try {
                return@setBackupHook recordRepairBackupFailure("backup snapshot unreadable (${raw.javaClass.simpleName.take(64)}); marker is not content")
            } catch (ce: CancellationException) {
                throw ce
            } catch (_: Throwable) {
                null
            }
        }
        // Nothing to migrate and nothing to back up: returns Skipped without opening an editor.
        if (legacyKeys.isEmpty() && backupSet == null) return@setBackupHook BackupOutcome.Skipped
        var ok = false
        try {
            // One editor holds both the removals and the backup write, so they are committed
            // together; a failing individual remove or put is ignored and the commit result
            // decides.
            val editor = prefs.edit()
            for (k in legacyKeys) try { editor.remove(k) } catch (_: Throwable) {}
            if (backupSet != null) try { editor.putStringSet(BACKUP_KEY, backupSet) } catch (_: Throwable) {}
            ok = editor.commit()
        } catch (ce: CancellationException) { throw ce } catch (_: Throwable) {}
        if (!ok) return@setBackupHook recordRepairBackupFailure("commit failed")
        // With only legacy keys removed there is no copy to verify.
        if (backupSet == null) return@setBackupHook BackupOutcome.Written
        // The copy is read back through a fresh map from the provider, not from the earlier
        // snapshot.
        val readBackRaw = try { prefs.all[BACKUP_KEY] } catch (ce: CancellationException) { throw ce } catch (_: Throwable) { return@setBackupHook recordRepairBackupFailure("read-back threw") }
        val readBack: Set<String>? = try {
            (readBackRaw as? Set<*>)?.mapNotNull { it?.toString() }?.toSet()
        } catch (_: Throwable) { null }
        if (readBack == null) return@setBackupHook recordRepairBackupFailure("read-back missing or unreadable")
        // Set equality: the order of entries does not matter, but any missing, extra or changed
        // entry makes the backup fail.
        if (readBack != backupSet.toSet()) {
            return@setBackupHook recordRepairBackupFailure("read-back mismatch (wrote ${backupSet.size} entries, read ${readBack.size})")
        }
        BackupOutcome.Written
    }
    return store
}
