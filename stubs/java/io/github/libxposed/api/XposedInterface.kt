/*
 * Stand-in for libxposed's module API (io.github.libxposed.api). The Xposed framework is a host
 * program that is not rebuilt here: this holds only what the module entry calls, and
 * io.github.libxposed.host.XposedHost plays the framework's part.
 */
package io.github.libxposed.api

import android.content.SharedPreferences
import java.lang.reflect.Executable
import java.lang.reflect.Method

interface XposedInterface {
    /** A hooker class: its static `after(AfterHookCallback)` runs after the hooked method. */
    interface Hooker

    /** The finished call of a hooked method; setting [result] changes what the caller gets. */
    interface AfterHookCallback {
        val args: Array<Any?>
        var result: Any?
    }

    fun hook(origin: Method, hooker: Class<out Hooker>)
    fun deoptimize(executable: Executable): Boolean
    fun log(message: String)
    fun getRemotePreferences(group: String): SharedPreferences
}
