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

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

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
            val svcNow = try {
                isServiceAvailable()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
                // Here a throwing check is taken as still available, the opposite of the first
                // check, so the result falls to RepairFailed.
                true
            }
            return if (!svcNow) RepairResult.ServiceUnavailable else RepairResult.RepairFailed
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
