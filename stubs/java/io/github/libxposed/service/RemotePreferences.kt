/*
 * Stand-in for the Xposed framework's remote preferences: one store per group, shared by the app
 * (XposedService.getRemotePreferences) and the hook module (XposedModule.getRemotePreferences).
 * When the system property "xposed.prefs.dir" names a folder, each group is also kept there as a
 * properties file, so a module loaded by another process reads what the app wrote.
 */
package io.github.libxposed.service

import android.content.SharedPreferences
import java.io.File
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap

class RemotePreferences private constructor(private val file: File?) : SharedPreferences {
    private val values = HashMap<String, Any?>()
    private val listeners = LinkedHashSet<SharedPreferences.OnSharedPreferenceChangeListener>()

    init { load() }

    private fun load() {
        if (file == null || !file.isFile) return
        val props = Properties().apply { file.inputStream().use { load(it) } }
        synchronized(values) {
            values.clear()
            for (name in props.stringPropertyNames()) values[name.substring(2)] = decode(name[0], props.getProperty(name))
        }
    }

    private fun save() {
        if (file == null) return
        val props = Properties()
        synchronized(values) { for ((k, v) in values) encode(v)?.let { (t, s) -> props.setProperty("$t:$k", s) } }
        file.parentFile?.mkdirs()
        file.outputStream().use { props.store(it, null) }
    }

    private fun encode(v: Any?): Pair<Char, String>? = when (v) {
        is Boolean -> 'b' to v.toString()
        is Int -> 'i' to v.toString()
        is Long -> 'l' to v.toString()
        is Float -> 'f' to v.toString()
        is String -> 's' to v
        is Set<*> -> 'S' to v.joinToString("\n")
        else -> null
    }

    private fun decode(t: Char, s: String): Any = when (t) {
        'b' -> s.toBoolean()
        'i' -> s.toInt()
        'l' -> s.toLong()
        'f' -> s.toFloat()
        'S' -> if (s.isEmpty()) emptySet() else s.split("\n").toSet()
        else -> s
    }

    private fun value(key: String?): Any? { load(); return synchronized(values) { values[key] } }

    override fun getAll(): Map<String, *> { load(); return synchronized(values) { HashMap(values) } }
    override fun getString(key: String?, defValue: String?): String? = value(key) as String? ?: defValue
    @Suppress("UNCHECKED_CAST")
    override fun getStringSet(key: String?, defValues: Set<String>?): Set<String>? =
        (value(key) as Set<String>?)?.toSet() ?: defValues
    override fun getInt(key: String?, defValue: Int): Int = value(key) as Int? ?: defValue
    override fun getLong(key: String?, defValue: Long): Long = value(key) as Long? ?: defValue
    override fun getFloat(key: String?, defValue: Float): Float = value(key) as Float? ?: defValue
    override fun getBoolean(key: String?, defValue: Boolean): Boolean = value(key) as Boolean? ?: defValue
    override fun contains(key: String?): Boolean { load(); return synchronized(values) { values.containsKey(key) } }

    override fun edit(): SharedPreferences.Editor = Editor()

    override fun registerOnSharedPreferenceChangeListener(l: SharedPreferences.OnSharedPreferenceChangeListener) {
        synchronized(listeners) { listeners.add(l) }
    }

    override fun unregisterOnSharedPreferenceChangeListener(l: SharedPreferences.OnSharedPreferenceChangeListener) {
        synchronized(listeners) { listeners.remove(l) }
    }

    private inner class Editor : SharedPreferences.Editor {
        private val changes = LinkedHashMap<String, Any?>()
        private var clear = false

        override fun putString(key: String, value: String?) = apply { changes[key] = value }
        override fun putStringSet(key: String, values: Set<String>?) = apply { changes[key] = values?.toSet() }
        override fun putInt(key: String, value: Int) = apply { changes[key] = value }
        override fun putLong(key: String, value: Long) = apply { changes[key] = value }
        override fun putFloat(key: String, value: Float) = apply { changes[key] = value }
        override fun putBoolean(key: String, value: Boolean) = apply { changes[key] = value }
        override fun remove(key: String) = apply { changes[key] = null }
        override fun clear() = apply { clear = true }

        /**
         * Always returns true and calls each listener synchronously once per changed key, removed
         * keys included; a failed file write throws here instead of returning false as Android's
         * SharedPreferences.commit does.
         */
        override fun commit(): Boolean {
            load()
            synchronized(values) {
                if (clear) values.clear()
                for ((k, v) in changes) if (v == null) values.remove(k) else values[k] = v
            }
            save()
            val ls = synchronized(listeners) { listeners.toList() }
            for (k in changes.keys) ls.forEach { it.onSharedPreferenceChanged(this@RemotePreferences, k) }
            return true
        }

        /**
         * Writes at once on the calling thread, whereas Android's SharedPreferences.apply changes
         * memory first and writes to disk in the background.
         */
        override fun apply() { commit() }
    }

    companion object {
        private val groups = ConcurrentHashMap<String, RemotePreferences>()

        @JvmStatic
        fun group(name: String): RemotePreferences = groups.getOrPut(name) {
            RemotePreferences(System.getProperty("xposed.prefs.dir")?.let { File(it, "$name.properties") })
        }
    }
}
