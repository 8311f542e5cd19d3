/*
 * Setup the test classes share: the owner's installed apps, the Xposed service binding and a walk
 * over a view tree.
 */
package com.galmelio.plus

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Binder
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Apps on the stand-in device appear in the owner's package manager too. */
fun installOwnerApps(vararg pkgs: String) {
    val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    for (p in pkgs) pm.installPackage(PackageInfo().apply {
        packageName = p
        applicationInfo = ApplicationInfo().apply { packageName = p; enabled = true; name = p }
    })
}

/** Plays the Xposed framework's part: hands the app its service binder through the provider, then empties the policy. */
fun bindXposedService() {
    Robolectric.setupContentProvider(GuardXposedProvider::class.java, "io.github.exampleuser.galaxydualplus.XposedService")
        .call("SendBinder", null, Bundle().apply { putBinder("binder", Binder()) })
    GalaxyApp.remotePreferences("dual_policy")!!.edit().clear().commit()
}

fun allViews(v: View): List<View> =
    listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { allViews(g.getChildAt(it)) } } ?: emptyList())
