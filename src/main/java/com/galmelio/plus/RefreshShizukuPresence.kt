/*
 * Reads Shizuku presence on the IO dispatcher, then stores it in the activity's cache and redraws
 * the status line on the caller's context.
 */
package com.galmelio.plus

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Refresh both Shizuku-presence fields off the main thread. Each run captures
// the generation it started under and no-ops if a newer refresh has since been
// scheduled, so a slow earlier read can't overwrite a newer one.
suspend fun refreshShizukuPresence(activity: MainActivity, expectedGen: Int) {
    // A failed read yields null and returns here, so the cached state stays untouched.
    val presence = withContext(Dispatchers.IO) { activity.readShizukuPresenceOrNull() } ?: return
    if (expectedGen != activity.shizukuGen) return
    runCatching {
        // If storing the state fails, the status line is not redrawn.
        activity.cachedShizukuState =
            MainActivity.CachedShizukuPresence(presence.first, presence.second)
    }.onFailure { return }

    runCatching { activity.updateShizukuLine() }
}
