/*
 * Stand-in for libxposed's service library (the Xposed framework is a host program that is not
 * rebuilt here). A service is handed in by the framework through XposedProvider; its remote
 * preferences are the framework's store that the hook module reads back (see RemotePreferences).
 */
package io.github.libxposed.service

import android.content.SharedPreferences
import android.os.IBinder

class XposedService(val binder: IBinder) {
    fun getRemotePreferences(group: String): SharedPreferences = RemotePreferences.group(group)
}
