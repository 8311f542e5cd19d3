/*
 * Stand-in for libxposed's XposedProvider: the framework calls "SendBinder" with its binder in
 * the extras, and the provider hands it to XposedServiceHelper.
 */
package io.github.libxposed.service

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle

open class XposedProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != SEND_BINDER) return null
        val binder = extras?.getBinder(BINDER_KEY) ?: return null
        XposedServiceHelper.onBinderReceived(binder)
        return Bundle()
    }

    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?): Int = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?): Int = 0

    companion object {
        const val SEND_BINDER = "SendBinder"
        const val BINDER_KEY = "binder"
    }
}
