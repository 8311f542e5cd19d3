/*
 * Three outcomes of a fresh guide recheck, each dispatched to one callback.
 */
package com.galmelio.plus

/** 拦截点确认当前仍需警告时，把一次 fresh guide 复核后的状态分流为下一步 UI。 */
internal enum class PolicyWarningRetryDecision {
    CONTINUE,
    CORRUPT_GUIDE,
    UNAVAILABLE_GUIDE,
}
