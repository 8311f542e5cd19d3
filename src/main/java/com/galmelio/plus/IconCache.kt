/*
 * Bounded LRU icon map keyed by package name; access order makes each read count as use.
 */
package com.galmelio.plus

import android.graphics.drawable.Drawable

import java.util.LinkedHashMap

/**
 * Cache de iconos LRU ACOTADO: el acceso por orden (`accessOrder`) + el
 * eviction eliminan el eldest al superar [MAX_ENTRIES]. Se accede bajo
 * `synchronized` sobre la propia caché.
 */
class IconCache : LinkedHashMap<String, Drawable>(64, 0.75f, true) {
    /**
     * Checked after each put, so the 65th entry evicts the least recently used one.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Drawable>?): Boolean =
        size > MAX_ENTRIES

    private companion object { const val MAX_ENTRIES = 64 }
}
