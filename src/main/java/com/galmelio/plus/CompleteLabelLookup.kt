/*
 * Finishes one asynchronous label lookup: it resolves the label on the IO dispatcher, clears the
 * package's in-flight mark and takes its parked callbacks. arbitrateLabelCompletion then chooses
 * what happens from the launch epoch, the current catalog key, each callback's epoch, and whether
 * a label arrived or is already cached. The chosen action caches the label and delivers it to
 * every callback, drops them all, serves the active epoch's callbacks from the cache, or parks
 * them again and calls launchLabelLookup. Nearly every shared-state access is wrapped in
 * runCatching, so one failing step does not abort the rest.
 */
package com.galmelio.plus

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Complete one label lookup and deliver / arbitrate.
// Resolve the label off the main thread, cache it, then repair every clone row
// that was bound while it was unknown.
internal suspend fun MainActivity.completeLabelLookup(pkg: String, launchEpoch: Int?) {
        val label = withContext(Dispatchers.IO) { resolveAppLabel(pkg) }
        // Lift the in-flight latch first, or the package stays stuck in
        // labelInflight. Then snapshot the epoch state for the arbiter.
        runCatching { labelInflight.remove(pkg) }
        // A label equal to the package name counts as not arrived: "com.x" resolving to "com.x"
        // gives false.
        val labelArrived = label != null && label != pkg
        val activeEpoch = labelCacheCatalogKey
        // Removing the list takes it over; callbacks not delivered or re-parked below are dropped.
        var callbacks: List<Pair<Int?, (String) -> Unit>> =
            runCatching { labelCallbacks.remove(pkg) }.getOrDefault(null) ?: emptyList<Pair<Int?, (String) -> Unit>>()
        val labelEpochById =
            runCatching { callbacks.map { it.first } }.getOrDefault(emptyList())
        var hasCached = runCatching { labelCache.containsKey(pkg) }.getOrDefault(false)
        // Ask the arbiter what this completion may do.
        when (
        arbitrateLabelCompletion(
            launchEpoch,
            activeEpoch,
            labelEpochById,
            labelArrived,
            hasCached,
        )
    ) {
            LabelCompletionAction.FANOUT_SAME_EPOCH -> {
                // Guards the fan-out if the arbiter picks it without a usable label.
                if (label == null || label == pkg) return
                // Cache and repair before the fan-out.
                cacheLabel(pkg, label)
                runCatching { rebindClonedLabel(pkg, label) }
                callbacks.forEach { (_, cb) ->
                    // One failing callback must not stop the rest.
                    runCatching { cb(label) }
                }
            }
            LabelCompletionAction.DROP_ALL -> Unit
            LabelCompletionAction.SERVE_FROM_CACHE -> {
                // Callbacks from other epochs are discarded here, because they were removed above
                // and are never re-parked.
                val fromCache = runCatching { labelCache[pkg] }.getOrNull()
                // Only callbacks of the active epoch are served.
                val served =
                    runCatching { callbacks.filter { it.first == activeEpoch } }.getOrDefault(emptyList())
                // A cached value equal to the package name is treated as unusable, like a missing
                // one.
                if (fromCache != null && fromCache != pkg && served.isNotEmpty()) {
                    runCatching { rebindClonedLabel(pkg, fromCache) }
                    for ((_, cb) in served) runCatching { cb(fromCache) }
                } else if (served.isNotEmpty()) {
                    // No usable cached label: park the callbacks and look it up again.
                    runCatching { labelInflight.add(pkg) }
                    val registered = runCatching { labelCallbacks.getOrPut(pkg) { mutableListOf() } }
                    val ok =
                        registered
                            .mapCatching { it.addAll(served) }
                            .onFailure { runCatching { labelInflight.remove(pkg) } }
                            .isSuccess
                    // The lookup restarts only when the callbacks were parked, so a failed
                    // registration starts no lookup that nobody waits on.
                    if (ok) launchLabelLookup(pkg)
                }
            }
            LabelCompletionAction.RELAUNCH_FRESH -> {
                // Only the active epoch's callbacks wait on the relaunch.
                val served =
                    runCatching { callbacks.filter { it.first == activeEpoch } }.getOrDefault(emptyList())
                // No active-epoch caller is waiting, so no new lookup is started.
                if (served.isEmpty()) {
                    return
                }
                runCatching { labelInflight.add(pkg) }
                // If registering fails, roll the latch back so the package can
                // be looked up again.
                val registered = runCatching { labelCallbacks.getOrPut(pkg) { mutableListOf() } }
                val parked =
                    registered
                        .mapCatching { it.addAll(served) }
                        .onFailure { runCatching { labelInflight.remove(pkg) } }
                if (parked.isSuccess) launchLabelLookup(pkg)
            }
        }
    }
