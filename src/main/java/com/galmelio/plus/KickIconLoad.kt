/*
 * Loads icons for the given rows off the main thread, reusing and filling the activity's shared
 * cache, then sets each loaded icon on its view back on the caller's dispatcher.
 */
package com.galmelio.plus

import android.graphics.drawable.Drawable
import android.widget.ImageView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Carga los iconos en IO (pm getApplicationIcon, pasando por [iconCache]) y los
 * aplica en el hilo del caller a las vistas que sigan adjuntas a la ventana.
 * Si la coroutine deja de estar activa, se aplican sólo los ya cargados.
 * [rows]: par paquete→ImageView.
 */
suspend fun kickIconLoad(
    rows: List<Pair<String, ImageView>>,
    activity: PolicyActivity
) {
    val icons = withContext(Dispatchers.IO) {
        // Per-call result map, distinct from the shared activity cache.
        val cache = LinkedHashMap<String, Drawable>()
        for ((pkg, _) in rows) {
            // cancelado: devolver lo cargado hasta ahora
            if (!isActive) return@withContext cache
            // Lectura bajo el lock de la caché: con accessOrder, el get también
            // reordena las entradas.
            val cached = synchronized(activity.iconCache) { activity.iconCache[pkg] }
            val d = cached ?: try {
                activity.packageManager.getApplicationIcon(pkg)?.also {
                    synchronized(activity.iconCache) { activity.iconCache[pkg] = it }
                }
            } catch (_: Throwable) { null }
            if (d != null) cache[pkg] = d
        }
        cache
    }
    // Packages missing from the result keep whatever drawable their view already shows.
    for (row in rows) {
        val (pkg, view) = row
        // sólo vistas aún adjuntas a la ventana
        if (view.isAttachedToWindow) icons[pkg]?.let { view.setImageDrawable(it) }
    }
}
