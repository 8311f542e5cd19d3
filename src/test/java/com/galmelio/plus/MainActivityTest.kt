/*
 * Starts MainActivity under Robolectric with chat and maps installed for the owner, and checks the
 * screen end to end. It covers package-field validation, source-app selection, and writing and
 * clearing the policy through the confirm dialog. It also covers the Shizuku permission line,
 * copying the diagnosis to the clipboard and the risk entry. Most tests wait on the view tree, so
 * each result is checked as it appears on screen.
 */
package com.galmelio.plus

import android.content.ClipboardManager
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import shizuku.host.ShizukuServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun freshDevice() {
        // Uses the same device-state directory as the view model tests, wiped and reset to the two
        // owner apps before each test.
        File(System.getenv("DUAL_STUB_STATE") ?: "target/device-state").deleteRecursively()
        installOwnerApps("com.example.chat", "com.example.maps")
    }

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Walks the whole window tree each round for at most 20 seconds, advancing the main looper 20
     * ms between checks. It returns the views that met the condition, so later clicks can reuse
     * them.
     */
    private fun awaitView(activity: MainActivity, what: String, cond: (List<View>) -> Boolean): List<View> {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            val views = allViews(activity.window.decorView)
            if (cond(views)) return views
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }

    /**
     * Returns the first text view whose text begins with prefix, used for lines that end in a
     * count or a status.
     */
    private fun List<View>.text(prefix: String): TextView? = filterIsInstance<TextView>().firstOrNull { it.text.startsWith(prefix) }

    @Test
    fun launcherShowsScreenAndRefusesInvalidPackageName() {
        assertTrue(RuntimeEnvironment.getApplication() is GalaxyApp)
        val activity = start()
        val input = activity.findViewById<EditText>(R.id.pkg_input)!!
        val clone = activity.findViewById<Button>(R.id.clone_btn)!!
        // Labels and input errors are compared as the exact strings shown, so they tie the test to
        // the app's string resources.
        assertEquals("分身", clone.text.toString())
        input.setText("not a package")
        assertEquals("無效的套件名稱", input.error?.toString())
        assertFalse(clone.isEnabled)
        input.setText("")
        assertEquals("請輸入套件名稱", input.error?.toString())
    }

    @Test
    fun listsSourceAppsForSelection() {
        val activity = start()
        val views = awaitView(activity, "source rows") { it.text("com.example.chat") != null }
        val row = views.filterIsInstance<CheckBox>().first { it.text.contains("com.example.maps") }
        row.performClick()
        // Selection keys end in a colon and the package name, so the check matches by suffix and
        // ignores what precedes the colon.
        assertTrue(activity.vm.state.value.selectedKeys.any { it.endsWith(":com.example.maps") })
    }

    @Test
    fun writesAndClearsThePolicyFromTheScreen() {
        bindXposedService()
        val activity = start()
        // Waits for the draft line ending in 0 and for the chat row before clicking anything.
        val views = awaitView(activity, "empty draft and rows") { it.text("政策草稿：0") != null && it.text("com.example.chat") != null }
        views.filterIsInstance<CheckBox>().first { it.text.contains("com.example.chat") }.performClick()
        views.filterIsInstance<Button>().first { it.text == "寫入政策" }.performClick()
        ShadowLooper.idleMainLooper()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The confirm dialog's first check box must be ticked before the positive button is
        // pressed, as acknowledged = true is in the view model test.
        allViews(dialog.window!!.decorView).filterIsInstance<CheckBox>().first().isChecked = true
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitView(activity, "written draft") { it.text("政策草稿：1") != null }
        assertEquals(setOf("com.example.chat"), remoteHookPolicyStore { GalaxyApp.remotePreferences("dual_policy") }.load())

        // Reuses the views found before the write, so this is the same clear button. Afterwards
        // the draft line must return to 0 and the store must be empty.
        views.filterIsInstance<Button>().first { it.text == "清除草稿" }.performClick()
        awaitView(activity, "cleared draft") { it.text("政策草稿：0") != null }
        assertTrue(remoteHookPolicyStore { GalaxyApp.remotePreferences("dual_policy") }.load().isEmpty())
    }

    @Test
    fun shizukuLineAsksForThePermissionAndShowsTheGrant() {
        ShizukuServer(RuntimeEnvironment.getApplication()).start()
        val activity = start()
        // With the server running but no permission asked, the line shows as unauthorized until
        // the grant button is clicked.
        val views = awaitView(activity, "unauthorized line") { it.text("Shizuku：未授權") != null }
        views.filterIsInstance<Button>().first { it.text == "Shizuku 授權" }.performClick()
        awaitView(activity, "granted line") { it.text("Shizuku：已授權") != null }
    }

    @Test
    fun exportsTheDiagnosisOfTheCurrentStateToTheClipboard() {
        val activity = start()
        awaitView(activity, "ready") { activity.vm.state.value.let { !it.loading && it.writeReady } }
        activity.findViewById<EditText>(R.id.pkg_input)!!.setText("com.example.chat")
        activity.findViewById<Button>(R.id.clone_btn)!!.performClick()
        // The export is taken after a clone, so it reflects a non-empty state. The dialog must
        // show exactly diagnosticExportCopyText of the current state, and its positive button
        // copies that same text to the clipboard with a toast.
        val views = awaitView(activity, "clone") { activity.vm.state.value.msg.startsWith("cloned") }
        views.filterIsInstance<Button>().first { it.text == "匯出診斷" }.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val export = diagnosticExportCopyText(activity.vm.state.value)
        assertEquals(export, shadowOf(dialog).message.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(export, activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("已複製到剪貼簿", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun riskEntryOpensTheRiskDetails() {
        val activity = start()
        val entry = allViews(activity.window.decorView).filterIsInstance<Button>().first { it.text == "風險說明" }
        // The last button of the device row keeps its whole text on one line, reached by scrolling the row.
        assertTrue(entry.width >= entry.paint.measureText("風險說明") && entry.lineCount == 1)
        // The click must open a dialog whose title matches the exact risk-notice string.
        entry.performClick()
        assertEquals("風險告知", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
    }
}
