/*
 * Loads the module into an Xposed host for the agent package and calls the agent's
 * getPossibleDualAppPackages. The tests check how the policy set, the switch and the owner's
 * installed packages shape the returned list. A last test checks that EffectivePolicyCache keeps a
 * cleared policy without reading it again.
 */
package com.galmelio.hook

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.samsung.android.da.daagent.fwwrapper.PmWrapper
import io.github.libxposed.host.XposedHost
import io.github.libxposed.service.RemotePreferences
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The module under the stand-in framework: the app's policy and switch decide the padding. */
@RunWith(RobolectricTestRunner::class)
class HookEntryTest {
    /**
     * Installs three owner packages, with com.example.gone disabled, and writes the policy,
     * version 1 and the switch into dual_policy. A system property seeds the agent's own list with
     * com.example.bank before the module loads.
     */
    private fun agentList(policy: Set<String>, bbcOn: Boolean): List<String> {
        val app: Context = RuntimeEnvironment.getApplication()
        for (p in listOf("com.example.bank", "com.example.chat", "com.example.gone")) shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = p
            applicationInfo = ApplicationInfo().apply { packageName = p; enabled = p != "com.example.gone" }
        })
        RemotePreferences.group("dual_policy").edit().clear()
            .putStringSet("extra_whitelist_packages", policy).putLong("extra_whitelist_version", 1L)
            .putBoolean("bbc_injection_enabled", bbcOn).commit()
        System.setProperty("daagent.possible", "com.example.bank")
        val host = XposedHost("com.samsung.android.da.daagent", javaClass.classLoader!!).loadModule()
        host.loadPackage("com.samsung.android.da.daagent")
        val getter = PmWrapper::class.java.getDeclaredMethod("getPossibleDualAppPackages", Context::class.java)
        @Suppress("UNCHECKED_CAST")
        return host.invoke(getter, null, app) as List<String>
    }

    @Test
    fun padsOnlyInstalledEnabledPolicyPackages() {
        // Of chat, gone and missing, only chat is installed and enabled, so it alone follows the
        // seeded bank entry.
        assertEquals(listOf("com.example.bank", "com.example.chat"), agentList(setOf("com.example.chat", "com.example.gone", "com.example.missing"), bbcOn = true))
    }

    @Test
    fun switchOffLeavesTheListAlone() {
        assertEquals(listOf("com.example.bank"), agentList(setOf("com.example.chat"), bbcOn = false))
    }

    @Test
    fun clearedPolicyStaysClearedWhileCached() {
        val cache = EffectivePolicyCache()
        val seed = setOf("com.example.bank")
        // The first getBbc reads an empty set at version 2 and reports Cleared(2). The second must
        // answer from the cache, because its reader throws.
        assertEquals(EffectivePolicyCache.BbcPolicy.Cleared(2L), cache.getBbc(seed) { emptySet<String>() to 2L })
        assertEquals(EffectivePolicyCache.BbcPolicy.Cleared(2L), cache.getBbc(seed) { error("read while cached") })
    }
}
