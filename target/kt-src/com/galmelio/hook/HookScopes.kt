/*
 * Names the package and scope identifiers the module targets, with SUPPORTED_SCOPES grouping the
 * system scope and the agent package.
 */
package com.galmelio.hook

object HookScopes {
    const val ANDROID_PACKAGE: String = "android"

    const val SYSTEM_SCOPE: String = "system"

    const val DA_AGENT_PACKAGE: String = "com.samsung.android.da.daagent"

    // Supported module scopes.
    val SUPPORTED_SCOPES: Set<String> = setOf(SYSTEM_SCOPE, DA_AGENT_PACKAGE)
}
