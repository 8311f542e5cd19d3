/*
 * Keeps a plain set of app keys, so re-marking a key has no effect and evicting an absent key does
 * nothing.
 */
package com.galmelio.plus

/**
 * Tracks which source apps' icons have been loaded, keyed by app key.
 * - [markLoaded] records a loaded icon.
 * - [evict] forgets one app.
 * - [clear] forgets all apps.
 */
internal class SourceIconState {
    private val loaded = mutableSetOf<String>()

    fun markLoaded(appKey: String) { loaded += appKey }

    fun evict(appKey: String) { loaded -= appKey }

    fun isLoaded(appKey: String): Boolean = appKey in loaded

    fun clear() = loaded.clear()
}
