package com.galmelio.plus

import android.content.SharedPreferences
import java.lang.ref.WeakReference

/**
 * A map key that holds a preferences object weakly and compares by its identity, so that
 * entries of collected providers can be pruned (get() returns null) and a fresh key for the
 * same provider finds its entry.
 */
class WeakPrefKey(prefs: SharedPreferences) : WeakReference<SharedPreferences>(prefs) {
    private val hash = System.identityHashCode(prefs)

    override fun hashCode(): Int = hash

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WeakPrefKey) return false
        val mine = get()
        return mine != null && mine === other.get()
    }
}
