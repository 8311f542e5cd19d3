/*
 * Caches one set of package names, built by PolicySource.effective from a seed and a reader's
 * result, and shares it among threads for up to 60 seconds. get and getBbc use the same cached
 * value, lock, generation counter and in-flight mark. On a miss the first caller becomes the
 * single reader and runs the reader outside the lock, while later callers wait on the lock for a
 * short grace time before falling back. A failed read starts a 5000 ms cooldown in which no new
 * read starts. Fallbacks use a sticky last-good snapshot up to 30 minutes old, otherwise a
 * seed-only set in get or Unknown in getBbc, and invalidate() bumps the generation so reads
 * already running are discarded.
 */
package com.galmelio.hook

import java.util.Collections
import java.util.LinkedHashSet
import java.util.concurrent.atomic.AtomicLong

/**
 * nowMs must give milliseconds from one steady clock; the default divides System.nanoTime, so its
 * values only mean something as differences, and every age, cooldown and deadline check subtracts
 * two of them. stickyLastGood changes get only: there it decides whether the sticky snapshot is
 * stored and used, while getBbc reads and writes it regardless.
 */
class EffectivePolicyCache(
    private val nowMs: () -> Long = { System.nanoTime() / 1_000_000L },
    private val onLog: (String) -> Unit = { _ -> },
    private val stickyLastGood: Boolean = false
) {
    companion object {
        /** Default follower grace window in ms. */
        const val DEFAULT_FOLLOWER_GRACE_MS = 50L
        /**
         * Sticky TTL window (30 min). After this elapsed since the last
         * sticky update, the sticky fallback is invalid.
         */
        const val BBC_STICKY_MAX_AGE_MS = 30L * 60_000L
    }

    // Monitor for valid, cached, generation, inFlightGen, lastRefreshMs, the sticky snapshot and
    // the version fields; followers wait on it and readers notify on it, so every wait and notify
    // must run inside synchronized(lock).
    private val lock = Object()
    // A cached value whose age since lastRefreshMs reaches 60 000 ms is treated as stale on the
    // next call.
    private val maxCacheAgeMs = 60000L

    // True only between a successful store of cached and the next expiry or invalidate(); while
    // true, callers return cached without reading.
    private var valid = false

    // Set on the first successful refresh and never cleared in this class, not even by
    // invalidate().
    @Volatile
    private var hadGoodValue = false

    // Read-only view of the last accepted set; invalidate() resets it to an empty set.
    private var cached: Set<String> = emptySet()
    @Volatile
    private var lastFailureMs: Long? = null
    private val failureCooldownMs = 5000L
    @Volatile
    private var failureLogged = false

    // Set when the cache expires or invalidate() runs and cleared by a successful refresh; while
    // set, get does not hand back the stale cached set as a fallback.
    @Volatile
    private var invalidated = false
    // Raised only by invalidate(); a reader compares the generation it saved with this one after
    // reading and discards its result when they differ.
    private var generation: Long = 0L
    // Generation of the thread now reading, or null when no read runs; non-null makes new callers
    // followers instead of readers.
    private var inFlightGen: Long? = null
    // nowMs value at the last successful store, the base of the 60 second age check.
    private var lastRefreshMs: Long = 0L

    // lastGoodSticky is written only under `lock`.
    private var lastGoodSticky: Set<String>? = null

    // followerGraceHits counts waits a follower actually starts; each of the other five is raised
    // only in get, on a seed-only return for the cause in its name.
    val followerGraceHits = AtomicLong(0)
    val contentionFallbackSeedOnly = AtomicLong(0)
    val invalidatedDiscardSeedOnly = AtomicLong(0)
    val graceExpiredSeedOnly = AtomicLong(0)
    val cooldownFallbackSeedOnly = AtomicLong(0)
    val failedReadSeedOnly = AtomicLong(0)
    // Time of the last seed-only log line; Long.MIN_VALUE means none yet and lets the first one
    // through.
    private val lastFallbackLogMs = AtomicLong(Long.MIN_VALUE)
    private val FALLBACK_LOG_THROTTLE_MS = 5000L

    // When lastGoodSticky was stored; the 30 minute age is measured from here.
    private var lastGoodStickyAtMs: Long = 0L

    // ── BBC version tracking; -1L means no version yet ───────
    private var lastBbcClearedVersion: Long = -1L
    // Highest version accepted so far, from a Cleared or a Good read; new versions are compared
    // with it.
    private var lastBbcSeenVersion: Long = -1L

    // In get, bbcStickyFallbackCount grows on every sticky attempt and bbcUnknownCount only when a
    // sticky set is returned; in getBbc both grow on every Unknown result.
    val bbcStickyFallbackCount = AtomicLong(0)
    val bbcStickyExpiredCount = AtomicLong(0)
    val bbcUnknownCount = AtomicLong(0)
    // Throttle timestamp for noteBbcFallback, separate from the seed-only one so each log has its
    // own 5000 ms window.
    private val lastBbcLogMs = AtomicLong(Long.MIN_VALUE)

    // Good holds the effective set, Cleared the accepted cleared version (-1 when the gate is
    // closed or none is on record), and Unknown the sticky snapshot or an empty set when no fresh
    // value can be given.
    sealed interface BbcPolicy {
        data class Good(val packages: Set<String>) : BbcPolicy
        data class Cleared(val version: Long) : BbcPolicy
        data class Unknown(val lastGood: Set<String>) : BbcPolicy
    }

    /** Caller must hold [lock]. */
    @Throws(InterruptedException::class)
    private fun waitGrace(timeoutMs: Long) {
        // Object.wait(0) would block until notified with no time limit, so a zero or negative
        // grace returns at once instead.
        if (timeoutMs <= 0L) return
        (lock as java.lang.Object).wait(timeoutMs)
    }

    /** Caller must hold [lock]. */
    private fun notifyFollowers() {
        (lock as java.lang.Object).notifyAll()
    }

    // Returns the cached set on a fresh hit; otherwise only one caller at a time runs reader while
    // others wait up to the grace time. Paths that cannot give a fresh or cached value fall back
    // to the sticky set or to PolicySource.effective on the seed with an empty read. deadlineMs,
    // when positive, is an absolute nowMs time that also caps the wait.
    fun get(seed: Set<String>, nonEmptyPolicyGateOpen: Boolean = false,
            followerGraceMs: Long = DEFAULT_FOLLOWER_GRACE_MS, deadlineMs: Long = -1L,
            reader: () -> Set<String>): Set<String> {
        // With the gate closed the cache is neither read nor changed, and the result is always an
        // empty set.
        if (!nonEmptyPolicyGateOpen) return emptySet()
        // Without a clock no age can be checked, so the sticky set is returned without the 30
        // minute test, and otherwise the seed-only set.
        val now = try { nowMs() } catch (_: Throwable) {
            if (stickyLastGood) {
                val sticky = synchronized(lock) { lastGoodSticky }
                if (sticky != null) { try { bbcStickyFallbackCount.incrementAndGet(); bbcUnknownCount.incrementAndGet() } catch (_: Throwable) {}; noteBbcFallback("clock"); return sticky }
            }
            noteSeedOnlyFallback("clock"); return PolicySource.effective(seed, emptySet(), nonEmptyPolicyGateOpen) }
        var shouldRead = false
        var myGen = -1L
        synchronized(lock) {
            // Expiry: with lastRefreshMs 10 000, a call at 70 000 gives age 60 000 and drops the
            // cache; a negative age, from a clock that moved back, drops it too. invalidated is
            // set so the stale set is not reused as a fallback.
            if (valid && (now - lastRefreshMs >= maxCacheAgeMs || now - lastRefreshMs < 0)) { valid = false; invalidated = true }
            if (valid) return cached
            // Cooldown: with lastFailureMs 1 000, calls from 1 000 to 5 999 take this branch and
            // calls from 6 000 on may read again; a negative difference skips the cooldown.
            if (lastFailureMs != null && now - lastFailureMs!! < failureCooldownMs && now - lastFailureMs!! >= 0) {
                if (stickyLastGood) {
                    val sticky = stickyIfValidLocked(now)
                    if (sticky != null) { try { bbcStickyFallbackCount.incrementAndGet(); bbcUnknownCount.incrementAndGet() } catch (_: Throwable) {}; noteBbcFallback("cooldown"); return sticky }
                    try { bbcStickyFallbackCount.incrementAndGet() } catch (_: Throwable) {}
                    noteBbcFallback("cooldown-no-sticky")
                    return PolicySource.effective(seed, emptySet(), nonEmptyPolicyGateOpen)
                }
                // The old set is reused only if one was ever stored and nothing has expired or
                // invalidated it since.
                if (hadGoodValue && !invalidated) return cached
                cooldownFallbackSeedOnly.incrementAndGet()
                noteSeedOnlyFallback("cooldown")
                return PolicySource.effective(seed, emptySet(), nonEmptyPolicyGateOpen)
            }
            // Claim the read: this thread records the current generation and becomes the single
            // reader, and any caller arriving meanwhile finds inFlightGen set and follows.
            if (inFlightGen != null) { if (valid) return cached }
            else { inFlightGen = generation; shouldRead = true; myGen = inFlightGen!! }
        }
        // Follower path. grace is what is left of followerGraceMs after the time already spent,
        // capped by the deadline: grace 50, 10 ms elapsed and a deadline 20 ms after tB give
        // min(40, 20) = 20 ms.
        if (!shouldRead) {
            val tB = try { nowMs() } catch (_: Throwable) { now }
            val elapsed = try { (tB - now).coerceAtLeast(0) } catch (_: Throwable) { 0L }
            val grace = try {
                if (deadlineMs > 0) Math.min(followerGraceMs - elapsed, deadlineMs - tB).coerceAtLeast(0)
                else (followerGraceMs - elapsed).coerceAtLeast(0)
            } catch (_: Throwable) { 0L }
            // No time left to wait, so answer at once from the cache or the fallback.
            if (grace <= 0L) {
                synchronized(lock) {
                    if (!valid) {
                        if (stickyLastGood) {
                            val tC = try { nowMs() } catch (_: Throwable) { tB }
                            val sticky = stickyIfValidLocked(tC)
                            if (sticky != null) { try { bbcStickyFallbackCount.incrementAndGet(); bbcUnknownCount.incrementAndGet() } catch (_: Throwable) {}; noteBbcFallback("grace-expired"); return sticky }
                            try { bbcStickyFallbackCount.incrementAndGet() } catch (_: Throwable) {}
                            noteBbcFallback("grace-expired-no-sticky")
                        }
                        graceExpiredSeedOnly.incrementAndGet()
                        noteSeedOnlyFallback("grace-expired")
                        return PolicySource.effective(seed, emptySet(), nonEmptyPolicyGateOpen)
                    }
                    return cached
                }
            }
            // Grace is computed again after taking the lock, since getting it can take time, and
            // never rises above the first value.
            synchronized(lock) {
                val tA = try { nowMs() } catch (_: Throwable) { tB }
                val elapsedInLock = try { (tA - now).coerceAtLeast(0) } catch (_: Throwable) { 0L }
                val grace = try {
                    if (deadlineMs > 0) Math.min(grace, Math.min(followerGraceMs - elapsedInLock, deadlineMs - tA))
                    else Math.min(grace, followerGraceMs - elapsedInLock)
                } catch (_: Throwable) { 0L }
                // Wait only while a read still runs and nothing is cached; wait releases the lock,
                // and the reader's finally block or invalidate() wakes every follower. There is a
                // single wait, so valid is checked again afterwards rather than assumed.
                if (grace > 0 && !valid && inFlightGen != null) {
                    try {
                        followerGraceHits.incrementAndGet()
                        // An interrupt during the wait is not swallowed: the thread's interrupt
                        // flag is set again before falling through.
                        try { waitGrace(grace) }
                        catch (e: Throwable) { if (e is InterruptedException) try { Thread.currentThread().interrupt() } catch (_: Throwable) {} }
                    } catch (_: Throwable) {}
                }
                if (!valid) {
                    if (stickyLastGood) {
                        val sticky = stickyIfValidLocked(tA)
                        if (sticky != null) { try { bbcStickyFallbackCount.incrementAndGet(); bbcUnknownCount.incrementAndGet() } catch (_: Throwable) {}; noteBbcFallback("grace-expired"); return sticky }
                        try { bbcStickyFallbackCount.incrementAndGet() } catch (_: Throwable) {}
                        noteBbcFallback("grace-expired-no-sticky")
                    }
                    graceExpiredSeedOnly.incrementAndGet()
                    noteSeedOnlyFallback("grace-expired")
                    return PolicySource.effective(seed, emptySet(), nonEmptyPolicyGateOpen)
                }
                return cached
            }
        }
        // The reader runs outside the lock so followers can enter and wait. A
        // PolicyRefreshContentionException takes its own branch; any other throwable leaves raw
        // null and counts as a failed read, with an interrupt flag restored.
        var raw: Set<String>? = null
        var contention = false
        try { raw = reader() }
        catch (_: PolicyRefreshContentionException) { contention = true }
        catch (e: Throwable) { if (e is InterruptedException) try { Thread.currentThread().interrupt() } catch (_: Throwable) {} }
        // Contention does not set lastFailureMs, so unlike a failed read it starts no cooldown and
        // the next caller may read at once.
        if (contention) {
            // The finally below clears the in-flight mark only while it still holds this thread's
            // generation. Example: a read claimed at generation 3, invalidate() moves to 4 and
            // clears the mark, a new reader claims 4; this thread sees 4 != 3 and leaves that mark
            // alone.
            synchronized(lock) {
                try { if (!valid) {
                    if (stickyLastGood) {
                        // myGen differing from generation means invalidate() ran during the read.
                        if (myGen != generation) {
                            val sticky = stickyIfValidLocked(now)
                            if (sticky != null) { try { bbcStickyFallbackCount.incrementAndGet(); bbcUnknownCount.incrementAndGet() } catch (_: Throwable) {}; noteBbcFallback("invalidated-discard"); return sticky }
                            try { bbcStickyFallbackCount.incrementAndGet() } catch (_: Throwable) {}
                            noteBbcFallback("invalidated-discard-no-sticky")
                        }
                        else { val sticky = stickyIfValidLocked(now)
                             if (sticky != null) { try { bbcStickyFallbackCount.incrementAndGet(); bbcUnknownCount.incrementAndGet() } catch (_: Throwable) {}; noteBbcFallback("contention"); return sticky }
                             try { bbcStickyFallbackCount.incrementAndGet() } catch (_: Throwable) {}
                             noteBbcFallback("contention-no-sticky") }
                    }
                    if (myGen != generation) { invalidatedDiscardSeedOnly.incrementAndGet(); noteSeedOnlyFallback("invalidated-discard"); return PolicySource.effective(seed, emptySet(), nonEmptyPolicyGateOpen) }
                    if (hadGoodValue && !invalidated) return cached
                    contentionFallbackSeedOnly.incrementAndGet()
                    noteSeedOnlyFallback("contention")
                    return PolicySource.effective(seed, emptySet(), nonEmptyPolicyGateOpen) } else return cached }
                finally { if (inFlightGen == myGen) { inFlightGen = null; notifyFollowers() } }
            }
        }
        var filtered: Set<String>? = null
        var effectiveOk = false
        // PolicySource.effective runs outside the lock; if it throws, the read counts as failed,
        // the same as a reader error.
        if (raw != null) { try { filtered = PolicySource.effective(seed, raw!!, nonEmptyPolicyGateOpen); effectiveOk = true } catch (_: Throwable) { filtered = null } }
        // tR is taken after the read, so both the 60 second age and the cooldown start when the
        // result is known.
        val tR = try { nowMs() } catch (_: Throwable) { now }
        synchronized(lock) {
            try {
            // A result read before invalidate() is never stored, even when it succeeded; a value a
            // newer reader already stored is returned instead.
            if (myGen != generation) {
                if (valid) return cached
                if (stickyLastGood) {
                    val sticky = stickyIfValidLocked(tR)
                    if (sticky != null) { try { bbcStickyFallbackCount.incrementAndGet(); bbcUnknownCount.incrementAndGet() } catch (_: Throwable) {}; noteBbcFallback("invalidated-discard"); return sticky }
                    try { bbcStickyFallbackCount.incrementAndGet() } catch (_: Throwable) {}
                    noteBbcFallback("invalidated-discard-no-sticky")
                }
                invalidatedDiscardSeedOnly.incrementAndGet()
                noteSeedOnlyFallback("invalidated-discard")
                return PolicySource.effective(seed, emptySet(), nonEmptyPolicyGateOpen)
            }
            if (valid) return cached
            if (effectiveOk && filtered != null) {
                // Storing clears every failure mark and restarts the age from tR.
                cached = Collections.unmodifiableSet(filtered!!)
                valid = true; hadGoodValue = true; invalidated = false; lastFailureMs = null; failureLogged = false; lastRefreshMs = tR
                // Seed the sticky snapshot from a successful read.
                if (stickyLastGood) {
                    // The sticky snapshot is a separate LinkedHashSet copy in a read-only view; if
                    // making it throws, filtered itself is stored.
                    try { updateStickyLocked(Collections.unmodifiableSet(LinkedHashSet<String>(filtered!!)), tR) } catch (_: Throwable) { try { updateStickyLocked(filtered!!, tR) } catch (_: Throwable) {} }
                }
                return cached
            }
            // A failed read starts the 5000 ms cooldown, measured from tR.
            lastFailureMs = tR
            if (stickyLastGood) {
                val sticky = stickyIfValidLocked(tR)
                if (sticky != null) { try { bbcStickyFallbackCount.incrementAndGet(); bbcUnknownCount.incrementAndGet() } catch (_: Throwable) {}; noteBbcFallback("failed-read"); return sticky }
                try { bbcStickyFallbackCount.incrementAndGet() } catch (_: Throwable) {}
                noteBbcFallback("failed-read-no-sticky")
            }
            if (hadGoodValue && !invalidated) return cached
            failedReadSeedOnly.incrementAndGet()
            noteSeedOnlyFallback("failed-read")
            return PolicySource.effective(seed, emptySet(), nonEmptyPolicyGateOpen)
            } finally {
                // Same release rule as in the contention branch; notifyFollowers wakes followers
                // in their grace wait so they check valid again.
                if (inFlightGen == myGen) { inFlightGen = null; notifyFollowers() }
            }
        }
    }

    // Logs at most once per 5000 ms across threads: with the last log at 10 000, a cause at 13 000
    // is dropped and one at 15 000 is logged. compareAndSet lets only one of several racing
    // threads write the line, and a clock failure skips logging.
    private fun noteSeedOnlyFallback(cause: String) {
        val t = try { nowMs() } catch (_: Throwable) { Long.MIN_VALUE }
        if (t == Long.MIN_VALUE) return
        val last = lastFallbackLogMs.get()
        if (last != Long.MIN_VALUE && (t - last) < FALLBACK_LOG_THROTTLE_MS) return
        if (!lastFallbackLogMs.compareAndSet(last, t)) return
        try { onLog("policy cache seed-only fallback (" + cause + "): " +
            "contention=" + contentionFallbackSeedOnly.get() + " " +
            "invalidatedDiscard=" + invalidatedDiscardSeedOnly.get() + " " +
            "graceExpired=" + graceExpiredSeedOnly.get() + " " +
            "cooldown=" + cooldownFallbackSeedOnly.get() + " " +
            "failedRead=" + failedReadSeedOnly.get()) } catch (_: Throwable) {}
    }

    // Same throttling as noteSeedOnlyFallback with its own timestamp, reporting the three BBC
    // counters.
    private fun noteBbcFallback(cause: String) {
        val t = try { nowMs() } catch (_: Throwable) { Long.MIN_VALUE }
        if (t == Long.MIN_VALUE) return
        val last = lastBbcLogMs.get()
        if (last != Long.MIN_VALUE && (t - last) < FALLBACK_LOG_THROTTLE_MS) return
        if (!lastBbcLogMs.compareAndSet(last, t)) return
        try { onLog("BBC sticky fallback (" + cause + "): stickyFallback=" +
            bbcStickyFallbackCount.get() + " stickyExpired=" + bbcStickyExpiredCount.get() +
            " unknown=" + bbcUnknownCount.get()) } catch (_: Throwable) {}
    }

    /**
     * Return sticky-last-good if within [BBC_STICKY_MAX_AGE_MS].
     * If expired, null out the sticky, increment the expiry counter, and
     * return null. The returned Set also serves as the Unknown.lastGood
     * payload for getBbc() — callers needing an empty set for seed-only
     * should use ?: emptySet().
     *
     * If the clock is earlier than the stored sticky time, the sticky
     * stays valid.
     */
    private fun stickyIfValidLocked(now: Long): Set<String>? {
        val sticky = lastGoodSticky ?: return null
        // Expiry example: stored at 100 000, still returned at 1 899 999 and dropped at 1 900 000,
        // when the age reaches 1 800 000 ms.
        if (now >= lastGoodStickyAtMs && now - lastGoodStickyAtMs >= BBC_STICKY_MAX_AGE_MS) {
            lastGoodSticky = null
            try { bbcStickyExpiredCount.incrementAndGet() } catch (_: Throwable) {}
            try { noteBbcFallback("sticky-expired") } catch (_: Throwable) {}
            return null
        }
        return sticky
    }

    /** Caller must hold [lock]. */
    private fun updateStickyLocked(snapshot: Set<String>, now: Long) {
        lastGoodSticky = snapshot
        lastGoodStickyAtMs = now
    }

    /**
     * Accept a cleared version only if it is valid (>=1) and strictly greater
     * than the last seen version, or wraps from near-Long.MAX back to 1.
     * Valid versions are >=1; -1 is a sentinel only.
     */
    private fun isClearedVersionAcceptableLocked(v: Long): Boolean {
        if (v < 1L) return false
        if (lastBbcSeenVersion < 0L) return true
        if (v > lastBbcSeenVersion) return true
        if (v == lastBbcSeenVersion) return false  // duplicate
        // A lower version passes only on wraparound: last seen Long.MAX_VALUE - 1 and v = 1 is
        // accepted, last seen 5 and v = 3 is not.
        return isBbcVersionWraparound(lastBbcSeenVersion, v)
    }

    /**
     * Accept a good snapshot only when the version is strictly increasing
     * (or wraps), OR when it repeats the last seen version, that version
     * was not a Cleared one, and the snapshot matches the current in-memory
     * cache or sticky snapshot. Otherwise reject.
     */
    private fun isGoodVersionAcceptableLocked(v: Long, candidate: Set<String>): Boolean {
        if (v < 1L) return false
        if (lastBbcSeenVersion < 0L) return true
        if (v > lastBbcSeenVersion) return true
        if (isBbcVersionWraparound(lastBbcSeenVersion, v)) return true
        // Same-version replay is accepted only when the last seen version was not
        // a Cleared one and the candidate matches the current cached or sticky snapshot.
        if (v == lastBbcSeenVersion && lastBbcClearedVersion != lastBbcSeenVersion) {
            // Example: last seen 7, no Cleared at 7, cached {a}: a replay of {a} at 7 passes and
            // {b} at 7 fails. An empty cached set, as after invalidate(), falls back to the sticky
            // snapshot; if both are empty, replays fail.
            val compareSet = cached.takeIf { it.isNotEmpty() } ?: lastGoodSticky?.takeIf { it.isNotEmpty() }
            if (compareSet != null && compareSet == candidate) return true
            return false
        }
        return false
    }

    /** Update the last-seen version from a successful BBC response. */
    private fun observeBbcVersionLocked(v: Long?) {
        // Null, zero or negative versions, and older versions that do not wrap, leave
        // lastBbcSeenVersion unchanged.
        if (v != null && v >= 1L) {
            if (lastBbcSeenVersion < 0L || v > lastBbcSeenVersion || isBbcVersionWraparound(lastBbcSeenVersion, v)) {
                lastBbcSeenVersion = v
            }
        }
    }

    /**
     * BBC policy getter — same single-flight / grace / sticky machinery
     * as get(), but returns [BbcPolicy] so callers distinguish Good,
     * Cleared, and Unknown. Version checks on a fresh read:
     *   - an empty snapshot is Cleared and needs a version that is
     *     greater than the last seen one (or wraps)
     *   - a non-empty snapshot is Good and its version must pass
     *     isGoodVersionAcceptableLocked(); a missing version is rejected
     *     once any version has been seen
     *   - rejected responses yield Unknown and don't update the sticky
     *     snapshot or the version state
     * When bbcGateOpen() is false, returns BbcPolicy.Cleared(version = -1L).
     */
    fun getBbc(seed: Set<String>, bbcGateOpen: () -> Boolean = { true },
               followerGraceMs: Long = DEFAULT_FOLLOWER_GRACE_MS,
               deadlineMs: Long = -1L,
               reader: () -> Pair<Set<String>?, Long?>?): BbcPolicy {
        // Without a clock a closed gate still gives Cleared(-1), and a gate that throws counts as
        // open; the sticky snapshot is returned without an age check, since none is possible.
        val now = try { nowMs() } catch (_: Throwable) {
            if (try { !bbcGateOpen() } catch (_: Throwable) { false }) { return BbcPolicy.Cleared(version = -1L) }
            val sticky = synchronized(lock) { lastGoodSticky }
            if (sticky != null) { try { bbcStickyFallbackCount.incrementAndGet(); bbcUnknownCount.incrementAndGet() } catch (_: Throwable) {}; noteBbcFallback("clock"); return BbcPolicy.Unknown(lastGood = sticky) }
            // No sticky snapshot: report Unknown with an empty set.
            try { bbcStickyFallbackCount.incrementAndGet(); bbcUnknownCount.incrementAndGet() } catch (_: Throwable) {}
            noteBbcFallback("clock-no-sticky")
            return BbcPolicy.Unknown(lastGood = emptySet())
        }
        // Here an exception from bbcGateOpen is not caught and reaches the caller.
        val gate = bbcGateOpen()
        if (!gate) { return BbcPolicy.Cleared(version = -1L) }
        var shouldRead = false
        var myGen = -1L
        synchronized(lock) {
            if (valid && (now - lastRefreshMs >= maxCacheAgeMs || now - lastRefreshMs < 0)) { valid = false; invalidated = true }
            // A valid empty cache reports Cleared with the last accepted cleared version; a
            // non-empty one reports Good.
            if (valid) return if (cached.isEmpty()) BbcPolicy.Cleared(version = lastBbcClearedVersion) else BbcPolicy.Good(cached)
            // Unlike get, the cooldown never returns the stale cached set or a seed-only set, only
            // Unknown with the sticky snapshot or empty, and the sticky set is used whether or not
            // stickyLastGood is set.
            if (lastFailureMs != null && now - lastFailureMs!! < failureCooldownMs && now - lastFailureMs!! >= 0) {
                val sticky = stickyIfValidLocked(now)
                if (sticky != null) { try { bbcStickyFallbackCount.incrementAndGet(); bbcUnknownCount.incrementAndGet() } catch (_: Throwable) {}; noteBbcFallback("cooldown"); return BbcPolicy.Unknown(lastGood = sticky) }
                // No valid sticky snapshot: report Unknown with an empty set.
                try { bbcStickyFallbackCount.incrementAndGet(); bbcUnknownCount.incrementAndGet() } catch (_: Throwable) {}
                noteBbcFallback("cooldown-no-sticky")
                return BbcPolicy.Unknown(lastGood = emptySet())
            }
            if (inFlightGen != null) { if (valid) return if (cached.isEmpty()) BbcPolicy.Cleared(version = lastBbcClearedVersion) else BbcPolicy.Good(cached) }
            else { inFlightGen = generation; shouldRead = true; myGen = generation }
        }
        // Same follower timing as in get; a follower that finds nothing valid returns Unknown.
        if (!shouldRead) {
            val tB = try { nowMs() } catch (_: Throwable) { now }
            val elapsed = try { (tB - now).coerceAtLeast(0) } catch (_: Throwable) { 0L }
            val grace = try {
                if (deadlineMs > 0) Math.min(followerGraceMs - elapsed, deadlineMs - tB).coerceAtLeast(0)
                else (followerGraceMs - elapsed).coerceAtLeast(0)
            } catch (_: Throwable) { 0L }
            if (grace <= 0L) {
                synchronized(lock) {
                    if (!valid) {
                        // If the expiry check itself throws, the raw sticky reference is used
                        // without the age test.
                        val sticky = try { stickyIfValidLocked(tB) } catch (_: Throwable) { lastGoodSticky }
                        try { bbcStickyFallbackCount.incrementAndGet(); bbcUnknownCount.incrementAndGet() } catch (_: Throwable) {}
                        noteBbcFallback("grace-expired")
                        return BbcPolicy.Unknown(lastGood = sticky ?: emptySet())
                    }
                    return if (cached.isEmpty()) BbcPolicy.Cleared(version = lastBbcClearedVersion) else BbcPolicy.Good(cached)
                }
            }
            synchronized(lock) {
                val tA = try { nowMs() } catch (_: Throwable) { tB }
                val elapsedInLock = try { (tA - now).coerceAtLeast(0) } catch (_: Throwable) { 0L }
                val grace = try {
                    if (deadlineMs > 0) Math.min(grace, Math.min(followerGraceMs - elapsedInLock, deadlineMs - tA))
                    else Math.min(grace, followerGraceMs - elapsedInLock)
                } catch (_: Throwable) { 0L }
                if (grace > 0 && !valid && inFlightGen != null) {
                    try {
                        followerGraceHits.incrementAndGet()
                        try { waitGrace(grace) }
                        catch (e: Throwable) { if (e is InterruptedException) try { Thread.currentThread().interrupt() } catch (_: Throwable) {} }
                    } catch (_: Throwable) {}
                }
                if (!valid) {
                    val sticky = try { stickyIfValidLocked(tA) } catch (_: Throwable) { lastGoodSticky }
                    try { bbcStickyFallbackCount.incrementAndGet(); bbcUnknownCount.incrementAndGet() } catch (_: Throwable) {}
                    noteBbcFallback("grace-expired")
                    return BbcPolicy.Unknown(lastGood = sticky ?: emptySet())
                }
                return if (cached.isEmpty()) BbcPolicy.Cleared(version = lastBbcClearedVersion) else BbcPolicy.Good(cached)
            }
        }
        var result: Pair<Set<String>?, Long?>? = null
        var contention = false
        try { result = reader() }
        catch (_: PolicyRefreshContentionException) { contention = true }
        catch (e: Throwable) { if (e is InterruptedException) try { Thread.currentThread().interrupt() } catch (_: Throwable) {} }
        // Contention gives Unknown without setting lastFailureMs, so no cooldown follows; only the
        // log cause tells an invalidation during the read apart from plain contention.
        if (contention) {
            synchronized(lock) {
                try { if (!valid) {
                    val sticky = try { stickyIfValidLocked(now) } catch (_: Throwable) { lastGoodSticky }
                    try { bbcStickyFallbackCount.incrementAndGet(); bbcUnknownCount.incrementAndGet() } catch (_: Throwable) {}
                    noteBbcFallback(if (myGen != generation) "invalidated-discard" else "contention")
                    return BbcPolicy.Unknown(lastGood = sticky ?: emptySet())
                }
                return if (cached.isEmpty()) BbcPolicy.Cleared(version = lastBbcClearedVersion) else BbcPolicy.Good(cached) }
                finally { if (inFlightGen == myGen) { inFlightGen = null; notifyFollowers() } }
            }
        }
        var filtered: Set<String>? = null
        var clearedVer: Long? = null
        var goodVer: Long? = null
        var effectiveOk = false
        // Classifying the pair: (null, 5) and (empty, null) are failed reads, (empty, 9) is
        // Cleared at 9, ({a}, 9) is Good at 9 and ({a}, null) is Good without a version, checked
        // below; a null pair also stays a failed read.
        if (result != null) {
            val (snapshot, ver) = result!!
            // A null snapshot, or an empty one without a version, counts as a failed read.
            if (snapshot == null || (snapshot.isEmpty() && ver == null)) filtered = null
            else if (snapshot.isEmpty()) { filtered = emptySet(); clearedVer = ver }
            else { filtered = snapshot; goodVer = ver }
        }
        if (filtered != null) {
            // An exception from PolicySource.effective turns the read into a failed one; a Cleared
            // read stays empty, so the seed is not cached for the cleared state.
            try { filtered = if (clearedVer != null) emptySet() else PolicySource.effective(seed, filtered!!, true); effectiveOk = true }  // BBC gate already checked above
            catch (_: Throwable) { filtered = null; effectiveOk = false }
        }
        val tR = try { nowMs() } catch (_: Throwable) { now }
        synchronized(lock) {
            try {
                if (myGen != generation) {
                    if (valid) return if (cached.isEmpty()) BbcPolicy.Cleared(version = lastBbcClearedVersion) else BbcPolicy.Good(cached)
                    val sticky = try { stickyIfValidLocked(tR) } catch (_: Throwable) { lastGoodSticky }
                    try { bbcStickyFallbackCount.incrementAndGet(); bbcUnknownCount.incrementAndGet() } catch (_: Throwable) {}
                    noteBbcFallback("invalidated-discard")
                    return BbcPolicy.Unknown(lastGood = sticky ?: emptySet())
                }
                if (valid) return if (cached.isEmpty()) BbcPolicy.Cleared(version = lastBbcClearedVersion) else BbcPolicy.Good(cached)
                if (effectiveOk && filtered != null) {
                    // A rejected version counts as a failure: lastFailureMs starts the cooldown,
                    // so for 5000 ms calls return Unknown without reading, and the cache, sticky
                    // snapshot and version fields stay unchanged.
                    if (clearedVer != null && !isClearedVersionAcceptableLocked(clearedVer!!)) {
                        lastFailureMs = tR
                        val sticky = try { stickyIfValidLocked(tR) } catch (_: Throwable) { lastGoodSticky }
                        try { bbcStickyFallbackCount.incrementAndGet(); bbcUnknownCount.incrementAndGet() } catch (_: Throwable) {}
                        noteBbcFallback("cleared-rejected")
                        return BbcPolicy.Unknown(lastGood = sticky ?: emptySet())
                    }
                    // A Good snapshot without a version is rejected once any version has been seen.
                    val missingVersion = goodVer == null && clearedVer == null && (lastBbcSeenVersion >= 0L || lastBbcClearedVersion >= 1L)
                    if ((goodVer != null && !isGoodVersionAcceptableLocked(goodVer!!, filtered!!)) || missingVersion) {
                        lastFailureMs = tR
                        val sticky = try { stickyIfValidLocked(tR) } catch (_: Throwable) { lastGoodSticky }
                        try { bbcStickyFallbackCount.incrementAndGet(); bbcUnknownCount.incrementAndGet() } catch (_: Throwable) {}
                        noteBbcFallback(if (goodVer == null) "good-rejected-no-version" else "good-rejected")
                        return BbcPolicy.Unknown(lastGood = sticky ?: emptySet())
                    }
                    cached = try { Collections.unmodifiableSet(filtered!!) } catch (_: Throwable) { filtered!! }
                    valid = true; hadGoodValue = true; invalidated = false; lastFailureMs = null; failureLogged = false; lastRefreshMs = tR
                    // An accepted Cleared sets both version fields directly, since
                    // isClearedVersionAcceptableLocked already required a newer version or a
                    // wraparound, and the sticky snapshot becomes this read's effective set.
                    if (clearedVer != null) {
                        lastBbcClearedVersion = clearedVer!!
                        lastBbcSeenVersion = clearedVer!!
                        val snapshot = try { Collections.unmodifiableSet(LinkedHashSet<String>(filtered!!)) } catch (_: Throwable) { filtered!! }
                        try { updateStickyLocked(snapshot, tR) } catch (_: Throwable) {}
                        return BbcPolicy.Cleared(version = clearedVer!!)
                    }
                    // A newer Good version forgets the last Cleared version.
                    if (goodVer != null && goodVer!! > lastBbcSeenVersion) lastBbcClearedVersion = -1L
                    // A null goodVer is ignored, so an unversioned Good leaves lastBbcSeenVersion
                    // as it was.
                    try { observeBbcVersionLocked(goodVer) } catch (_: Throwable) {}
                    val snapshot = try { Collections.unmodifiableSet(LinkedHashSet<String>(filtered!!)) } catch (_: Throwable) { filtered!! }
                    try { updateStickyLocked(snapshot, tR) } catch (_: Throwable) {}
                    return BbcPolicy.Good(cached)
                }
                // Failed read: the cooldown starts and the result is Unknown, with the cache and
                // version state untouched.
                lastFailureMs = tR
                val sticky = try { stickyIfValidLocked(tR) } catch (_: Throwable) { lastGoodSticky }
                try { bbcStickyFallbackCount.incrementAndGet(); bbcUnknownCount.incrementAndGet() } catch (_: Throwable) {}
                noteBbcFallback("failed-read")
                return BbcPolicy.Unknown(lastGood = sticky ?: emptySet())
            } finally {
                if (inFlightGen == myGen) { inFlightGen = null; notifyFollowers() }
            }
        }
    }

    // True only for a last version of Long.MAX_VALUE - 1 or Long.MAX_VALUE followed by exactly 1;
    // any other lower version is not a wraparound.
    private fun isBbcVersionWraparound(last: Long, v: Long): Boolean {
        return last >= Long.MAX_VALUE - 1L && v == 1L
    }

    // Empties the cache, ends the cooldown and drops the in-flight mark so the next caller reads
    // at once; the generation bump makes a read already running discard its result, and waking
    // followers lets them find valid false and fall back. hadGoodValue, the sticky snapshot and
    // the BBC version fields keep their values.
    fun invalidate() { synchronized(lock) { valid = false; lastFailureMs = null; invalidated = true; cached = emptySet(); failureLogged = false; inFlightGen = null; generation++; notifyFollowers() } }
    // Reads valid under the lock without the 60 second age check, which only get and getBbc
    // perform.
    val isCached: Boolean get() { synchronized(lock) { return valid } }
    // Volatile read without the lock; once true it stays true.
    fun hadGoodValue(): Boolean = hadGoodValue
    // True once per failure streak, then false until a successful refresh or invalidate() clears
    // failureLogged.
    fun shouldLogFailure(): Boolean { synchronized(lock) { if (!failureLogged) { failureLogged = true; return true }; return false } }
}
