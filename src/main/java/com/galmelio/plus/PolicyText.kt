package com.galmelio.plus

/** A policy message by kind; [count] fills the kinds that report a number of items. */
data class PolicyText(val kind: PolicyTextKind, val count: Int = 0)

/** The policy messages that [PolicyText.defaultText] renders. */
enum class PolicyTextKind {
    BUSY,
    OWNER_WRITE,
    OWNER_OPERATE,
    UNKNOWN_REFRESH,
    EMPTY_SELECTION,
    CATALOG_LOADING,
    CATALOG_MISSING,
    DROPPED,
    CANCELLED,
    NO_PENDING,
    IN_PROGRESS,
    TTL_EXPIRED,
    NO_STORE_WRITE,
    NO_STORE_CLEAR,
    NO_STORE_READ,
    WRITE_SUCCESS,
    WRITE_FAILED,
    CLEAR_SUCCESS,
    CLEAR_FAILED,
    REFRESHED,
    REFRESH_FAILED,
    BLIND_CLEAR_FIRST,
    BLIND_CLEAR_EXPIRED,
    CORRUPT_DETECTED,
    CORRUPT_REPAIR_FIRST,
    CORRUPT_REPAIRED,
    CORRUPT_REPAIR_FAILED,
    CORRUPT_REPAIR_TIMEOUT,
    WRITE_TIMEOUT,
    CLEAR_TIMEOUT,
    UNRESOLVED_REFRESH,
    POLICY_NOT_ACKNOWLEDGED,
    BLIND_CLEAR_REFRESH_FIRST,
    REPAIRED_NO_BACKUP,
}
