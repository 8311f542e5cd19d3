/*
 * Pads a Samsung dual-app package list with allowed policy packages and records how that list was
 * reached. probeBbcAvailable and resolveCallers look up the target getter and its optional
 * activity callers by reflection, logging each outcome. mergeAvailableList builds the padded list
 * from installed and enabled callbacks. callerSnippet, originalContainsPolicy and
 * formatBbcEntryDiag feed BbcEntryLogger, which emits one bounded diagnostic line per pid.
 */
package com.galmelio.hook

import android.content.Context
import java.lang.reflect.Executable
import java.lang.reflect.Modifier
import java.util.Collections

/**
 * Extends Samsung's BBC dual-app package list with policy packages.
 */
object BbcInjector {
    /**
     * Class and method names resolved by reflection in probeBbcAvailable and resolveCallers.
     */
    const val BBC_PM_WRAPPER_CLASS = "com.samsung.android.da.daagent.fwwrapper.PmWrapper"
    const val BBC_PM_GET_POSSIBLE_METHOD = "getPossibleDualAppPackages"
    const val BBC_HOOK_ID = "galmelio:bbc:getPossibleDualAppPackages"
    const val DUAL_APP_ACTIVITY_CLASS = "com.samsung.android.da.daagent.activity.DualAppActivity"
    const val CALLER_GET_AVAILABLE = "getAvailableApps"
    const val CALLER_UPDATE_LIST = "updateDualAppList"
    /**
     * These caps are, in order: kept caller frames, caller-chain characters, and whole BBC-ENTRY
     * line characters.
     */
    const val BBC_CALLER_MAX_FRAMES = 8
    const val BBC_CALLER_MAX_CHARS = 600
    const val BBC_ENTRY_MAX_CHARS = 1000

    /** Compact caller chain for the BBC-ENTRY diag, skipping thread, hook and Xposed frames. */
    internal fun callerSnippet(trace: Array<StackTraceElement>?, maxFrames: Int = BBC_CALLER_MAX_FRAMES): String {
        return try {
            if (trace.isNullOrEmpty()) return ""
            // A zero or negative frame limit yields an empty snippet.
            val cap = maxFrames.coerceAtLeast(0)
            if (cap <= 0) return ""
            val out = ArrayList<String>(cap)
            for (element in trace) {
                // The cap counts kept frames, not scanned ones, so skipped frames never use up the
                // eight slots.
                if (out.size >= cap) break
                // Frames with an unreadable class, method or shortened name are dropped without
                // counting toward the cap.
                val cls = runCatching { element.className }.getOrNull() ?: continue
                if (cls == "java.lang.Thread" ||
                    cls.startsWith("com.galmelio.hook.") ||
                    cls.startsWith("io.github.libxposed.")
                ) continue
                val method = runCatching { element.methodName ?: "" }.getOrDefault("")
                if (method.isEmpty()) continue
                val short = runCatching { HookLog.shortName(cls) }.getOrDefault("")
                if (short.isEmpty()) continue
                val clean = runCatching { HookLog.normalizeLogPart(method).take(100) }.getOrDefault("")
                if (clean.isEmpty()) continue
                out.add("$short#$clean")
            }
            // Trace order is kept, so the newest call comes first and each caller follows a " <-
            // "; the final cut may split an entry.
            out.joinToString(" <- ").take(BBC_CALLER_MAX_CHARS)
        } catch (_: Throwable) {
            ""
        }
    }

    /** True if any of the first 4096 entries of [original] is in [policy]; empty inputs or failures → false. */
    internal fun originalContainsPolicy(original: List<*>, policy: Set<String>): Boolean = try {
        if (original.isEmpty()) {
            false
        } else if (policy.isEmpty()) {
            false
        } else {
            var i = 0
            var found = false
            for (item in original) {
                // The check runs before counting, so indexes 0 to 4095 are examined, and
                // non-String items still use up slots.
                if (i++ >= 4096) {
                    break
                }
                val pkg = item as? String ?: continue
                val contains = runCatching { policy.contains(pkg) }.getOrDefault(false)
                if (contains) {
                    found = true
                    break
                }
            }
            found
        }
    } catch (_: Throwable) {
        false
    }

    /** Bounded detection string for one BBC PmWrapper getter pass; failures never throw. */
    internal fun formatBbcEntryDiag(
        tsMs: Long,
        pid: Int,
        caller: String,
        resultSize: Int,
        containsPolicy: Boolean,
    ): String {
        // A caller that fails to normalize becomes an empty field, so the line is still produced.
        val body = try {
            HookLog.normalizeLogPart(caller)
        } catch (_: Throwable) {
            ""
        }
        return try {
            "BBC-ENTRY ts=$tsMs pid=$pid size=$resultSize containsPolicy=$containsPolicy caller=${body.take(BBC_CALLER_MAX_CHARS)}".take(BBC_ENTRY_MAX_CHARS)
        } catch (_: Throwable) {
            "BBC-ENTRY pid=$pid"
        }
    }

    /** Checks that PmWrapper#getPossibleDualAppPackages(Context) is public static and returns ArrayList; any failure → false. */
    internal fun probeBbcAvailable(classLoader: ClassLoader, log: (String) -> Unit): Boolean = try {
        // A missing class or a missing exact (Context) overload throws here and ends in the FAIL
        // branch below.
        val wrapper = classLoader.loadClass(BBC_PM_WRAPPER_CLASS)
        val getPossible = wrapper.getDeclaredMethod(BBC_PM_GET_POSSIBLE_METHOD, Context::class.java)
        val ok = Modifier.isPublic(getPossible.modifiers) &&
            Modifier.isStatic(getPossible.modifiers) &&
            getPossible.returnType == ArrayList::class.java
        if (!ok) {
            log("BBC-HOOK skip $BBC_PM_GET_POSSIBLE_METHOD: signature mismatch (${HookInstaller.executableSignature(getPossible)})")
            false
        } else {
            log("BBC-SPIKE ok ${wrapper.name}#$BBC_PM_GET_POSSIBLE_METHOD")
            true
        }
    } catch (t: Throwable) {
        log("BBC-SPIKE FAIL: BBC library not resolvable on this ROM (${t.message}); no BBC hooks installed")
        false
    }

    /**
     * Resolves the optional DualAppActivity caller methods; a missing caller class or single method is logged and
     * skipped, never a failure.
     */
    internal fun resolveCallers(classLoader: ClassLoader, log: (String) -> Unit): List<Executable> {
        val activity = try {
            classLoader.loadClass(DUAL_APP_ACTIVITY_CLASS)
        } catch (t: Throwable) {
            log("BBC-SPIKE caller: $DUAL_APP_ACTIVITY_CLASS not resolvable (${t.message}); callee-only deopt")
            return emptyList()
        }
        val out = ArrayList<Executable>()
        // Each name is looked up as a no-argument declared method; a miss drops only that name,
        // and found methods keep this order.
        for (name in listOf(CALLER_GET_AVAILABLE, CALLER_UPDATE_LIST)) {
            try {
                out.add(activity.getDeclaredMethod(name))
            } catch (t: Throwable) {
                log("BBC-SPIKE caller: $DUAL_APP_ACTIVITY_CLASS#$name not found; skipped")
            }
        }
        return out
    }

    /**
     * Appends policy packages that are valid, installed and enabled to the list, other entries untouched.
     * [installed]/[enabled] failures count as false; at most 512 packages are appended; a list holding a
     * non-String entry is returned unmodified; a mutation is returned as a new ArrayList.
     */
    internal fun mergeAvailableList(
        original: List<String>,
        policy: Set<String>,
        installed: (String) -> Boolean,
        enabled: (String) -> Boolean,
    ): List<String> {
        // Erasure lets non-String values, nulls included, reach a List<String>; such a list is
        // returned before any callback runs.
        if (!original.all { (it as Any?) is String }) {
            return original
        }
        if (policy.isEmpty()) {
            return original
        }
        // Seeded from the original so that policy packages already listed are not appended twice.
        val existing = HashSet<String>()
        for (entry in original) {
            if ((entry as Any?) is String) {
                existing.add(entry)
            }
        }
        val append = ArrayList<String>()
        for (pkg in policy) {
            if (pkg in existing) continue
            // Names longer than 256 characters are rejected before the validity check.
            if (pkg.length > 256) continue
            if (!PolicySource.isValidPackage(pkg)) continue
            // Enabled state is queried only for packages found installed.
            val isInstalled = try {
                installed(pkg)
            } catch (_: Throwable) {
                false
            }
            if (!isInstalled) continue
            val isEnabled = try {
                enabled(pkg)
            } catch (_: Throwable) {
                false
            }
            if (!isEnabled) continue
            existing.add(pkg)
            append.add(pkg)
            // Stops after the 512th append; which packages make the cut follows the policy set's
            // iteration order.
            if (append.size >= 512) break
        }
        // Nothing appended → the unmodified list.
        return if (append.isEmpty()) {
            original
        } else {
            // Example: original [a, b], policy {b, c, d}, with c installed and enabled and d not
            // installed, gives a new list [a, b, c].
            val merged = ArrayList<String>(original)
            merged.addAll(append)
            merged
        }
    }

    /**
     * The ledger is supplied by the creator, while captureGuard is private to this instance; both
     * hold keys of the form entry:<pid>.
     */
    class BbcEntryLogger(
        private val ledger: MutableSet<String>,
        private val sink: (String) -> Unit,
    ) {
        /**
         * Synchronized so that concurrent passes for one pid see only one successful claim.
         */
        private val captureGuard: MutableSet<String> = Collections.synchronizedSet(HashSet())

        /**
         * Logs one BBC-ENTRY line per pid; an empty caller releases the pid so a later pass can retry.
         */
        fun logOnce(pid: Int, tsMs: Long, resultSize: Int, containsPolicy: Boolean, callerSupplier: () -> String): Boolean {
            return try {
                // The guard is claimed before the ledger; if the ledger already holds the pid,
                // false is returned and the guard entry stays, so this instance skips that pid
                // afterwards.
                if (!captureGuard.add("entry:$pid")) return false
                val added = try {
                    ledger.add("entry:$pid")
                } catch (_: Throwable) {
                    false
                }
                if (!added) return false
                val caller = try {
                    // Called only after both claims; a throwing supplier counts as an empty
                    // caller.
                    callerSupplier()
                } catch (_: Throwable) {
                    ""
                }
                if (caller.isEmpty()) {
                    try {
                        ledger.remove("entry:$pid")
                    } catch (_: Throwable) {
                    }
                    try {
                        captureGuard.remove("entry:$pid")
                    } catch (_: Throwable) {
                    }
                    false
                } else {
                    // If the sink throws, the outer catch returns false while both keys stay
                    // claimed.
                    sink(formatBbcEntryDiag(tsMs, pid, caller, resultSize, containsPolicy))
                    true
                }
            } catch (_: Throwable) {
                false
            }
        }
    }
}
