package com.galmelio.plus

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launcherShowsScreenAndRefusesInvalidPackageName() {
        assertTrue(RuntimeEnvironment.getApplication() is GalaxyApp)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val input = activity.findViewById<EditText>(R.id.pkg_input)!!
        val clone = activity.findViewById<Button>(R.id.clone_btn)!!
        assertEquals("分身", clone.text.toString())
        input.setText("not a package")
        assertEquals("無效的套件名稱", input.error?.toString())
        assertFalse(clone.isEnabled)
        input.setText("")
        assertEquals("請輸入套件名稱", input.error?.toString())
        assertTrue(activity.findViewById<TextView>(R.id.msg_view) != null)
    }
}
