/*
 * Performs the store repair, records the outcome in the shared reference and reduces it to a
 * boolean.
 */
package com.galmelio.plus

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference

/** Lazy repairCorrupt() site; records the result and reports whether the repair succeeded. */
suspend fun repairCorruptLazy(
    store: HookPolicyStore,
    repairResultRef: AtomicReference<RepairResult>
): Boolean {
    // Failures other than cancellation are recorded as RepairFailed rather than thrown.
    val repair = try { store.repairCorrupt() } catch (ce: CancellationException) { throw ce } catch (t: Throwable) { RepairResult.RepairFailed }
    try { repairResultRef.set(repair) } catch (_: Exception) {}
    // Repaired and RepairedNoBackup return true; every other result returns false.
    return repair is RepairResult.Repaired || repair is RepairResult.RepairedNoBackup
}
