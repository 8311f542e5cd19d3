/*
 * Records which hook scopes are active as small text marker files, and reads them back. markActive
 * checks the scope against the allowlist, builds "scope=...\ntimeMs=..." content with
 * buildContent, and hands it to tryWrite for the primary path, then for a fallback path if that
 * fails. tryWrite first sweeps stale tmp siblings, then writes a fresh tmp file and renames it
 * over the marker. readScopes reads each candidate file through readTextOrNull and merges the
 * allowlisted scopes that parseScopes finds. The drop counters are process-wide and are shared by
 * parseScopes and markActive.
 */
package com.galmelio.hook

import java.io.File
import java.io.FileInputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.min

object HookMarker {
    const val MARKER_PATH_SYSTEM_SERVER = "/data/system/galmelio_hook.active.system_server"
    const val MARKER_PATH_DAAGENT = "/data/system/galmelio_hook.active.daagent"
    /**
     * markerPathFor never returns this unscoped path, so here it is only read, through
     * DEFAULT_MARKER_FILES.
     */
    const val MARKER_PATH = "/data/system/galmelio_hook.active"
    // Legacy locations: written as fallbacks and still read.
    const val LEGACY_MARKER_PATH_SYSTEM_SERVER = "/data/local/tmp/galmelio_hook.active.system_server"
    const val LEGACY_MARKER_PATH_DAAGENT = "/data/local/tmp/galmelio_hook.active.daagent"
    const val LEGACY_MARKER_PATH = "/data/local/tmp/galmelio_hook.active"

    /**
     * Trims its input first, so " daagent " maps to MARKER_PATH_DAAGENT; any other value yields
     * null.
     */
    fun markerPathFor(scope: String): String? = when (scope.trim()) {
        SCOPE_SYSTEM_SERVER -> MARKER_PATH_SYSTEM_SERVER
        SCOPE_DAAGENT -> MARKER_PATH_DAAGENT
        else -> null
    }

    /**
     * These two tokens make up the whole of ALLOWED_SCOPES.
     */
    const val SCOPE_SYSTEM_SERVER = "system_server"
    const val SCOPE_DAAGENT = "daagent"

    /**
     * Setting for a machine without the device's folders: the system property names a folder
     * that every default marker path is placed under; unset, the paths stay as they are.
     */
    const val MARKER_ROOT_PROPERTY = "galmelio.marker.root"

    private fun rooted(path: String): File = File(System.getProperty(MARKER_ROOT_PROPERTY, "") + path)

    /**
     * Legacy counterpart of markerPathFor, with the same trimming and the same null for other
     * values.
     */
    fun fallbackMarkerPathFor(scope: String): String? = when (scope.trim()) {
        SCOPE_SYSTEM_SERVER -> LEGACY_MARKER_PATH_SYSTEM_SERVER
        SCOPE_DAAGENT -> LEGACY_MARKER_PATH_DAAGENT
        else -> null
    }

    /**
     * Trims tokens, drops empty ones and sorts, so the output does not depend on set order: {"
     * daagent", "system_server", ""} with nowMs=5 gives "scope=daagent,system_server\ntimeMs=5\n".
     * It does not filter by the allowlist.
     */
    fun buildContent(scopes: Set<String>, nowMs: Long): String {
        val scope = scopes.asSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .sorted()
            .joinToString(separator = ",")
        return "scope=$scope\ntimeMs=$nowMs\n"
    }

    // Only these scopes are ever written, or taken from a marker when read back.
    // Dropped unknown tokens are counted in unknownScopeDrops; their log is capped at UNKNOWN_SCOPE_DROP_LOG_CAP.
    private val ALLOWED_SCOPES: Set<String> = setOf(SCOPE_SYSTEM_SERVER, SCOPE_DAAGENT)
    /**
     * Public running total that is never reset here: parseScopes adds the number of dropped
     * tokens, and markActive adds one for each rejected scope.
     */
    val unknownScopeDrops = AtomicLong(0L)
    /**
     * Counts parseScopes calls that dropped anything. Only the first four such calls log, for the
     * life of the process.
     */
    private val unknownScopeDropLogs = AtomicInteger(0)
    private const val UNKNOWN_SCOPE_DROP_LOG_CAP = 4
    /**
     * readTextOrNull truncates any marker to its first 8192 bytes.
     */
    private const val MAX_MARKER_BYTES = 8 * 1024

    /**
     * Applied by both parseScopes and parseTimeMs; lines after the 16th are ignored.
     */
    private const val MAX_MARKER_LINES = 16

    // Sweep of tmp siblings left behind by writers that died mid-write: only regular files at least
    // 60s old are deleted, at most 16 per write.
    private const val ORPHAN_TMP_STALE_MS = 60_000L
    private const val ORPHAN_TMP_SWEEP_MAX = 16

    // Every marker path that readScopes checks by default.
    val DEFAULT_MARKER_FILES: List<File> = listOf(
        rooted(MARKER_PATH_SYSTEM_SERVER),
        rooted(MARKER_PATH_DAAGENT),
        rooted(LEGACY_MARKER_PATH_SYSTEM_SERVER),
        rooted(LEGACY_MARKER_PATH_DAAGENT),
        rooted(MARKER_PATH),
        rooted(LEGACY_MARKER_PATH)
    )

    // Reads only the first MAX_MARKER_LINES lines; scope tokens outside the allowlist are dropped and counted.
    fun parseScopes(raw: String?, onLog: ((String) -> Unit)? = null): Set<String> {
        // Null or blank input returns an empty set and leaves the counters unchanged.
        if (raw.isNullOrBlank()) return emptySet()
        // Insertion-ordered set: duplicate tokens collapse and first-seen order is kept.
        val scopes = LinkedHashSet<String>()
        var dropped = 0
        raw.lineSequence().take(MAX_MARKER_LINES).forEach { line ->
            val trimmed = line.trim()
            if (trimmed.startsWith("scope=")) {
                // "scope=daagent, foo,,system_server" gives {daagent, system_server} with
                // dropped=1. Every scope= line within the limit adds to the set.
                trimmed.removePrefix("scope=").split(',').forEach {
                    val scope = it.trim()
                    // Empty tokens, as between ",,", are skipped without being counted as drops.
                    if (scope.isEmpty()) return@forEach
                    if (scope in ALLOWED_SCOPES) scopes += scope else dropped++
                }
            }
        }
        if (dropped > 0) {
            unknownScopeDrops.addAndGet(dropped.toLong())
            // The cap counts calls, not tokens, and the increment also happens when onLog is null,
            // so calls without a logger use up the log budget.
            if (unknownScopeDropLogs.incrementAndGet() <= UNKNOWN_SCOPE_DROP_LOG_CAP) {
                runCatching { onLog?.invoke("marker ignored $dropped unknown scope token(s) (allowlist={${ALLOWED_SCOPES.joinToString(",")}})") }
            }
        }
        return scopes
    }

    /**
     * The first timeMs= line within the line limit decides the result: "timeMs= 12 " gives 12, and
     * "timeMs=abc" gives null even if a later line holds a valid value.
     */
    fun parseTimeMs(raw: String?): Long? {
        if (raw.isNullOrBlank()) return null
        raw.lineSequence().take(MAX_MARKER_LINES).forEach { line ->
            val trimmed = line.trim()
            // The return inside the inline forEach exits parseTimeMs itself.
            if (trimmed.startsWith("timeMs=")) return trimmed.removePrefix("timeMs=").trim().toLongOrNull()
        }
        return null
    }

    /**
     * An explicit markerFile replaces the default primary path. The default fallback is used only
     * when markerFile is null, while an explicit fallbackFile is always used.
     */
    fun markActive(
        scope: String,
        markerFile: File? = null,
        nowMs: Long = System.currentTimeMillis(),
        onLog: (String) -> Unit = {},
        fallbackFile: File? = null
    ): Boolean {
        return runCatching {
            val normalizedScope = scope.trim()
            // A rejected scope adds one to unknownScopeDrops, is logged trimmed to 64 characters,
            // and returns false without touching any file.
            if (normalizedScope !in ALLOWED_SCOPES) {
                unknownScopeDrops.incrementAndGet()
                safeLog(onLog, "marker ignored unknown scope want='${HookLog.normalizeLogPart(normalizedScope).take(64)}' (allowlist={${ALLOWED_SCOPES.joinToString(",")}})")
                return false
            }
            val primary = markerFile ?: markerPathFor(normalizedScope)?.let(::rooted)
            // When markerFile is given without a fallbackFile, there is no fallback, so a failing
            // custom path does not fall back to the legacy locations.
            val fallback = fallbackFile ?: if (markerFile == null) fallbackMarkerPathFor(normalizedScope)?.let(::rooted) else null
            // Each write holds only one scope, and the default paths are per scope, so writing one
            // scope leaves the other scope's marker intact.
            val content = buildContent(setOf(normalizedScope), nowMs)
            val primaryOk = primary != null && tryWrite(primary, content, onLog)
            if (primaryOk) {
                safeLog(onLog, "marker wrote scope=$normalizedScope")
                true
            } else {
                // This is logged even when no fallback exists; the outcome is reported on the next
                // log line.
                safeLog(onLog, "marker primary write failed, trying fallback")
                if (fallback != null && tryWrite(fallback, content, onLog)) {
                    safeLog(onLog, "marker wrote fallback scope=$normalizedScope")
                    true
                } else {
                    safeLog(onLog, "marker write failed: primary and fallback unwritable")
                    false
                }
            }
        }.getOrElse {
            // Anything thrown inside the block ends up here and yields false.
            safeLog(onLog, "marker write failed: ${HookLog.shortEx(it)}: ${HookLog.shortMsg(it)}")
            false
        }
    }

    /**
     * Returns the union over the files, in list order; missing, non-regular or unreadable files
     * add nothing, and runCatching stops one bad file from ending the loop. Timestamps are not
     * checked. No logger is passed, so drops are counted but not logged.
     */
    fun readScopes(markerFiles: List<File> = DEFAULT_MARKER_FILES): Set<String> {
        val scopes = LinkedHashSet<String>()
        for (file in markerFiles) {
            runCatching { scopes.addAll(parseScopes(readTextOrNull(file))) }
        }
        return scopes
    }

    // Reads at most MAX_MARKER_BYTES of a regular (non-symlink) file; null when missing or unreadable.
    private fun readTextOrNull(file: File): String? = try {
        // With NOFOLLOW_LINKS, symlinks, directories and missing paths all fail this test and
        // yield null.
        if (!Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            null
        } else {
            FileInputStream(file).use { stream ->
                val buffer = ByteArray(MAX_MARKER_BYTES + 1)
                var total = 0
                while (total < buffer.size) {
                    val read = stream.read(buffer, total, buffer.size - total)
                    if (read < 0) break
                    total += read
                }
                String(buffer, 0, min(total, MAX_MARKER_BYTES), Charsets.UTF_8)
            }
        }
    } catch (e: Exception) {
        null
    }

    // Writes through a unique tmp sibling renamed over the marker; any failure leaves the marker unwritten.
    private fun tryWrite(file: File, content: String, onLog: (String) -> Unit = {}): Boolean {
        try {
            // The sweep is best effort: every error in it is swallowed, so it never stops the
            // write.
            val prefix = file.name + ".tmp-"
            // listFiles returns null when the parent is missing or cannot be listed, and the sweep
            // is then skipped.
            val orphans = file.parentFile?.listFiles { _, name -> name.startsWith(prefix) }
            if (orphans != null) {
                val now = System.currentTimeMillis()
                var deleted = 0
                for (orphan in orphans) {
                    // Only successful deletions count toward the 16.
                    if (deleted >= ORPHAN_TMP_SWEEP_MAX) break
                    try {
                        if (orphan.isFile) {
                            val lastModified = orphan.lastModified()
                            // A lastModified of 0 means the time is unknown, so the file is
                            // skipped. A tmp last modified 61s ago is deleted, while one from 30s
                            // ago is kept, because another writer may still be using it.
                            if (lastModified > 0L && now - lastModified >= ORPHAN_TMP_STALE_MS && orphan.delete()) {
                                deleted++
                            }
                        }
                    } catch (_: Throwable) {
                    }
                }
            }
        } catch (_: Throwable) {
        }
        val tmp: File? = try {
            file.parentFile?.let {
                // nanoTime plus the thread id gives a name such as
                // "galmelio_hook.active.daagent.tmp-123456-7", unique for each attempt within
                // the process.
                File(it, file.name + ".tmp-" + System.nanoTime() + "-" + Thread.currentThread().id)
            }
        } catch (_: Exception) {
            null
        }
        try {
            try {
                // Creates the directory on first use. If this fails, the error is ignored and
                // createNewFile below fails instead.
                file.parentFile?.mkdirs()
            } catch (_: Exception) {
            }
            if (tmp == null) {
                safeLog(onLog, "no tmp sibling for ${HookLog.normalizeLogPart(file.name)}; marker unwritten (fail-closed)")
                return false
            }
            val created = try {
                // createNewFile fails if the path already exists, so an existing tmp is never
                // reused.
                tmp.createNewFile()
            } catch (_: Throwable) {
                false
            }
            if (!created) {
                safeLog(onLog, "tmp create refused for ${HookLog.normalizeLogPart(file.name)} (pre-existing or uncreatable tmp path); marker unwritten (fail-closed)")
                return false
            }
            try {
                tmp.writeText(content)
            } catch (e: Exception) {
                safeLog(onLog, "tmp write failed for ${HookLog.normalizeLogPart(file.name)} (${HookLog.shortEx(e)}); marker unwritten (fail-closed)")
                return false
            }
            // On Linux, a rename within one directory replaces the target in one step, so readers
            // see either the old or the new complete content.
            if (!tmp.renameTo(file)) {
                safeLog(onLog, "rename refused for ${HookLog.normalizeLogPart(file.name)}; marker unwritten (fail-closed)")
                return false
            }
            return true
        } catch (_: Exception) {
            return false
        } finally {
            try {
                if (tmp != null && tmp.exists()) tmp.delete()
            } catch (_: Throwable) {
            }
        }
    }

    // Logging must never break marker handling.
    private fun safeLog(onLog: (String) -> Unit, msg: String) { runCatching { onLog(msg) } }
}
