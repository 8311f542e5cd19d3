/*
 * Runs the store repair, publishes its outcome to a shared reference and maps it to a success
 * flag.
 */
package com.galmelio.plus

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference

/** Deferred repairCorrupt() site; records the result and reports whether the repair succeeded. */
suspend fun repairCorruptDeferred(
    store: HookPolicyStore,
    repairResultRef: AtomicReference<RepairResult>
): Boolean {
    // Throwables other than cancellation become RepairFailed, so callers see false instead of an
    // exception.
    val repair = try { store.repairCorrupt() } catch (ce: CancellationException) { throw ce } catch (t: Throwable) { RepairResult.RepairFailed }
    try { repairResultRef.set(repair) } catch (_: Exception) {}
    // Only the two repaired variants count as success.
    return repair is RepairResult.Repaired || repair is RepairResult.RepairedNoBackup
}
