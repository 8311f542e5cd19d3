package com.galmelio.hook

/** Short, single-line pieces for hook log lines. */
object HookLog {
    private val CONTROL = Regex("[\\p{Cc}\\p{Cf}]+")

    /** Class name without its package. */
    fun shortName(className: String): String = className.substringAfterLast('.')

    /** Control characters become one space, so a part never breaks a log line. */
    fun normalizeLogPart(part: String): String = CONTROL.replace(part, " ").trim()

    fun shortEx(t: Throwable): String = t.javaClass.simpleName

    fun shortMsg(t: Throwable): String = normalizeLogPart(t.message ?: "").take(120)
}
