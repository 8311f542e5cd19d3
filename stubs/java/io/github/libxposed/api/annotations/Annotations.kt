/*
 * Stand-in for libxposed's hooker annotations (see XposedInterface.kt).
 */
package io.github.libxposed.api.annotations

@Target(AnnotationTarget.CLASS)
annotation class XposedHooker

@Target(AnnotationTarget.FUNCTION)
annotation class AfterInvocation
