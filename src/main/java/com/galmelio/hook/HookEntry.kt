/*
 * The module entry the framework loads (META-INF/xposed/java_init.list) for the scopes in
 * HookScopes.SUPPORTED_SCOPES. In the dual-app agent it hooks PmWrapper#getPossibleDualAppPackages
 * and pads its result with the app's policy: the policy comes from EffectivePolicyCache, read
 * under PolicyRefreshGate from the remote preferences the app writes, and only while the app's BBC
 * injection switch is on. Each scope marks itself active through HookMarker.
 */
package com.galmelio.hook

import android.content.Context
import android.os.Process
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface
import io.github.libxposed.api.annotations.AfterInvocation
import io.github.libxposed.api.annotations.XposedHooker
import java.util.Collections

class HookEntry(base: XposedInterface, param: XposedModuleInterface.ModuleLoadedParam) : XposedModule(base, param) {
    private val cache = EffectivePolicyCache(onLog = ::log, stickyLastGood = true)
    private val gate = PolicyRefreshGate(PolicyRefreshBudget.newPolicyRefreshExecutor(), log = ::log)
    private val entryLogger = BbcInjector.BbcEntryLogger(Collections.synchronizedSet(HashSet()), ::log)
    private val prefs by lazy { getRemotePreferences(POLICY_GROUP) }
    @Volatile private var confirmedOffAtMs: Long? = null

    override fun onSystemServerLoaded(param: XposedModuleInterface.SystemServerLoadedParam) {
        HookMarker.markActive(HookMarker.SCOPE_SYSTEM_SERVER, onLog = ::log)
    }

    override fun onPackageLoaded(param: XposedModuleInterface.PackageLoadedParam) {
        if (param.packageName != HookScopes.DA_AGENT_PACKAGE) return
        if (BbcInjector.probeBbcAvailable(param.classLoader, ::log)) {
            active = this
            hook(
                param.classLoader.loadClass(BbcInjector.BBC_PM_WRAPPER_CLASS)
                    .getDeclaredMethod(BbcInjector.BBC_PM_GET_POSSIBLE_METHOD, Context::class.java),
                PossibleDualAppsHooker::class.java,
            )
            // The agent's own callers are deoptimized so that inlined calls still reach the hook.
            BbcInjector.resolveCallers(param.classLoader, ::log).forEach { deoptimize(it) }
        }
        HookMarker.markActive(HookMarker.SCOPE_DAAGENT, onLog = ::log)
    }

    /** The app's switch; a missing or unreadable key counts as on. */
    private fun gateDecision(): BbcGateDecision {
        val view = object : BbcInjectionPrefsView {
            override fun getBoolean(key: String, defValue: Boolean) = prefs.getBoolean(key, defValue)
        }
        val open = runCatching { view.getBoolean(BBC_ENABLED_KEY, true) }.getOrDefault(true)
        if (open) confirmedOffAtMs = null else if (confirmedOffAtMs == null) confirmedOffAtMs = System.currentTimeMillis()
        return BbcGateDecision(open, confirmedOffAtMs)
    }

    /**
     * One versioned read: the version before and after the package set must agree, so a read torn
     * by a concurrent write fails instead of mixing two policies.
     */
    private fun readVersioned(): Pair<Set<String>?, Long?>? {
        val view = object : BbcVersionedPrefsView {
            override fun contains(key: String) = prefs.contains(key)
            override fun getStringSet(key: String, defValue: Set<String>?) = prefs.getStringSet(key, defValue)
            override fun getLong(key: String, defValue: Long) = prefs.getLong(key, defValue)
        }
        val versions = object : VersionPrefsView {
            override fun containsVersion() = view.contains(VERSION_KEY)
            override fun readVersion(defValue: Long) = view.getLong(VERSION_KEY, defValue)
        }
        val before = (probeVersion(versions) as? VersionProbeResult.Present)?.value
        val packages = gate.readBounded({ view.getStringSet(PACKAGES_KEY, emptySet())?.toSet() }, READ_TIMEOUT_MS)
        val after = (probeVersion(versions) as? VersionProbeResult.Present)?.value
        val read = BbcVersionedRead(packages, after, packages == null || before != after, before, after)
        return if (read.failed) null else read.packages to read.version
    }

    /** Pads the agent's list with the policy's installed, enabled packages. */
    internal fun pad(context: Context, original: List<String>): List<String> {
        val policy = when (val p = cache.getBbc(emptySet(), { gateDecision().open }) { readVersioned() }) {
            is EffectivePolicyCache.BbcPolicy.Good -> p.packages
            is EffectivePolicyCache.BbcPolicy.Unknown -> p.lastGood
            is EffectivePolicyCache.BbcPolicy.Cleared -> emptySet()
        }
        val pm = context.packageManager
        val merged = BbcInjector.mergeAvailableList(
            original,
            policy,
            installed = { pm.getApplicationInfo(it, 0) != null },
            enabled = { pm.getApplicationInfo(it, 0).enabled },
        )
        entryLogger.logOnce(Process.myPid(), System.currentTimeMillis(), merged.size, BbcInjector.originalContainsPolicy(original, policy)) {
            BbcInjector.callerSnippet(Throwable().stackTrace)
        }
        return merged
    }

    @XposedHooker
    class PossibleDualAppsHooker : XposedInterface.Hooker {
        companion object {
            @JvmStatic
            @AfterInvocation
            fun after(callback: XposedInterface.AfterHookCallback) {
                val module = active ?: return
                val context = callback.args.firstOrNull() as? Context ?: return
                @Suppress("UNCHECKED_CAST")
                val original = callback.result as? ArrayList<String> ?: return
                callback.result = ArrayList(module.pad(context, original))
            }
        }
    }

    private companion object {
        const val POLICY_GROUP = "dual_policy"
        const val PACKAGES_KEY = "extra_whitelist_packages"
        const val VERSION_KEY = "extra_whitelist_version"
        const val BBC_ENABLED_KEY = "bbc_injection_enabled"
        const val READ_TIMEOUT_MS = 50L
        @Volatile var active: HookEntry? = null
    }
}
