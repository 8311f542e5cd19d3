/*
 * Lists the kinds a WriteBlock can carry, including three AUTO_DEGRADE outcomes.
 */
package com.galmelio.plus

enum class WriteBlockKind {
    LSPOSED_PLACEHOLDER,
    NOOP_FALLBACK,
    EXPLICIT_FAILURE,
    PM_UNREADABLE,
    NO_PRIVILEGE,
    AUTO_DEGRADE_SU_TO_SHIZUKU,
    AUTO_DEGRADE_BOTH_FAILED,
    AUTO_DEGRADE_NO_CHANNEL,
}
