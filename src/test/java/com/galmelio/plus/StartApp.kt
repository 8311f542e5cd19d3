/*
 * Drives the app's real activities and its hook module inside Robolectric, after installOwnerApps
 * seeds sample packages and bindXposedService hands the app an Xposed service. Each step of a
 * screen test is a click or a text change followed by settle, so that posted and background work
 * finishes before the next read. texts and show read back what a screen displays; assertions check
 * both that text and the device state files the actions leave behind.
 */
package com.galmelio.plus

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.view.ViewGroup
import android.widget.TextView
import com.galmelio.hook.HookMarker
import com.samsung.android.da.daagent.fwwrapper.PmWrapper
import io.github.libxposed.host.XposedHost
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import shizuku.host.ShizukuServer

/**
 * Starts the app the way Android does, with Robolectric as the host: GalaxyApp from the manifest,
 * then a screen; prints the texts on screen and writes a PNG under target/screens. xposedHost
 * plays the Xposed framework against the stand-in dual-app agent.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * Pumps the main looper in 50 ms slices for a fixed stretch of wall time rather than until it
     * is idle, so results that other threads post back later still run; the short sleep gives
     * those threads time. Each call costs about three seconds by default.
     */
    private fun settle(ms: Long = 3000) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
    }

    /**
     * Collects, depth first, the text of every TextView that is shown and not blank, which
     * includes Buttons and EditTexts since they extend TextView; other leaf views add nothing.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() && v.isShown }
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun show(activity: Activity, name: String): List<String> {
        val root = activity.window.decorView
        val shown = texts(root)
        println("== $name ==")
        shown.forEach(::println)
        // Both sides are raised to at least 1 because createBitmap rejects a zero size, which a
        // decor view that was never laid out has.
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val png = File("target/screens/$name.png").apply { parentFile!!.mkdirs() }
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${png.absolutePath}")
        return shown
    }

    /**
     * Clones two apps, the first through the root channel and the second through Shizuku once its
     * permission is granted, removes the first, and shows the screen with the profile's list.
     */
    @Test
    fun mainActivity() {
        // The state folder is wiped so that packages.95, read later, reflects only this run;
        // DUAL_STUB_STATE can point it elsewhere.
        val device = File(System.getenv("DUAL_STUB_STATE") ?: "target/device-state").apply { deleteRecursively() }
        installOwnerApps("com.example.chat", "com.example.bank", "com.example.maps")
        // Started before the activity is built, so the app's Shizuku API already holds a binder,
        // though not yet the permission, when MainActivity sets up.
        ShizukuServer(RuntimeEnvironment.getApplication()).start()
        bindXposedService()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        val input = activity.findViewById<EditText>(R.id.pkg_input)!!
        val clone = activity.findViewById<Button>(R.id.clone_btn)!!
        input.setText("com.example.chat")
        clone.performClick()
        settle()
        activity.findViewById<RadioButton>(R.id.channel_shizuku)!!.performClick()
        settle()
        texts(activity.window.decorView).let { t -> println(t.first { it.startsWith("通道") }) }
        buttonNamed(activity, "Shizuku 授權").performClick()
        settle()
        input.setText("com.example.maps")
        clone.performClick()
        settle()
        buttonNamed(activity, "移除").performClick()
        settle()
        // The positive button confirms the removal asked for by the previous click.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        input.setText("not a package")
        println("clone enabled for 'not a package': ${clone.isEnabled}")
        println("device state, dual profile 95: ${File(device, "packages.95").readLines()}")
        buttonNamed(activity, "風險說明").performClick()
        println("risk details dialog: ${shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title}")
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        buttonNamed(activity, "匯出診斷").performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        println("diagnosis export copy: ${ShadowToast.getTextOfLatestToast()}")
        val shown = show(activity, "main")
        // Chat was cloned and then removed, and maps was cloned, so profile 95 ends with one app:
        // the screen count shows 1 and packages.95 holds only com.example.maps.
        assertTrue(shown.any { it.startsWith("雙開空間分身：1") })
        assertEquals(listOf("com.example.maps"), File(device, "packages.95").readLines())
    }

    /**
     * Throws if no Button's text equals the given text exactly, so a renamed label fails here.
     */
    private fun buttonNamed(activity: Activity, text: String): Button =
        allViews(activity.window.decorView).filterIsInstance<Button>().first { it.text == text }

    @Test
    fun policyActivity() {
        installOwnerApps("com.example.chat", "com.example.maps")
        bindXposedService()
        val activity = Robolectric.buildActivity(PolicyActivity::class.java).setup().get()
        settle()
        assertTrue(show(activity, "policy").any { it.startsWith("已勾選") })
    }

    @Test
    fun xposedHost() {
        installOwnerApps("com.example.chat", "com.example.bank", "com.example.maps")
        val app: Context = RuntimeEnvironment.getApplication()
        bindXposedService()
        val store = remoteHookPolicyStore { GalaxyApp.remotePreferences("dual_policy") }
        assertTrue(store.save(setOf("com.example.chat", "com.example.maps")))
        // The agent's own list becomes just com.example.bank, while the saved policy holds chat
        // and maps.
        System.setProperty("daagent.possible", "com.example.bank")
        File(System.getProperty(HookMarker.MARKER_ROOT_PROPERTY) + "/data/system").mkdirs()

        // loadModule builds the entry named in java_init.list on the test class path; loadPackage
        // reaches the module only if scope.list names the agent package.
        val host = XposedHost("com.samsung.android.da.daagent", javaClass.classLoader!!).loadModule()
        host.loadPackage("com.samsung.android.da.daagent")
        val getter = PmWrapper::class.java.getDeclaredMethod("getPossibleDualAppPackages", Context::class.java)
        @Suppress("UNCHECKED_CAST")
        val padded = host.invoke(getter, null, app) as List<String>
        val hook = readHookState()
        // This direct call bypasses the host's hooks, so it prints the agent's own list.
        println("agent list: ${PmWrapper.getPossibleDualAppPackages(app)}")
        println("padded list: $padded")
        println("hook status: ${hook.displayText()}")
        host.logLines.forEach { println("module: $it") }
        // Only the first entry's position is checked: [bank] from the agent stays first, and the
        // added chat and maps are compared sorted, so any order of additions passes.
        assertEquals(listOf("com.example.bank", "com.example.chat", "com.example.maps"), padded.take(1) + padded.drop(1).sorted())
        assertTrue(HookMarker.SCOPE_DAAGENT in hook.scopes)
    }
}
