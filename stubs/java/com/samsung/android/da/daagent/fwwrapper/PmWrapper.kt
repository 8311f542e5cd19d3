/*
 * Stand-in for the dual-app agent's PmWrapper on a Samsung phone (a device is not rebuilt): the
 * list of packages the agent offers for cloning, here the installed apps named in the system
 * property `daagent.possible` (comma-separated).
 */
package com.samsung.android.da.daagent.fwwrapper

import android.content.Context

object PmWrapper {
    @JvmStatic
    fun getPossibleDualAppPackages(context: Context): ArrayList<String> =
        System.getProperty("daagent.possible", "").split(',').map { it.trim() }.filterTo(ArrayList()) {
            it.isNotEmpty() && runCatching { context.packageManager.getApplicationInfo(it, 0) }.isSuccess
        }
}
