/*
 * Turns the Shizuku and root probe flags into a privilege level, and tells whether the channel for
 * a chosen level is ready, using those same flags.
 */
@file:JvmName("PrivilegeKt")

package com.galmelio.core

/**
 * 由探针结果路由 [Privilege]：有 root → ROOT；仅 Shizuku → SHELL；皆无 → NONE。
 */
fun routePrivilegeFromProbes(hasShizuku: Boolean, hasRoot: Boolean): Privilege = when {
    // Root is checked first, so when both probes succeed the result is ROOT.
    hasRoot -> Privilege.ROOT
    hasShizuku -> Privilege.SHELL
    else -> Privilege.NONE
}

/**
 * gateway 对应通道是否就绪：ROOT 看 hasRoot，SHELL 看 hasShizuku，NONE 恒为 false。
 */
fun channelReadyFor(gateway: Privilege, hasRoot: Boolean, hasShizuku: Boolean): Boolean = when (gateway) {
    Privilege.ROOT -> hasRoot
    Privilege.SHELL -> hasShizuku
    Privilege.NONE -> false
}
