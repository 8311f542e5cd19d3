/*
 * Four-way hook status, splitting unknown into unreadable and no-diagnostic cases.
 */
package com.galmelio.plus

// Module hook status.
enum class HookStatus {
    ACTIVE, INACTIVE, UNKNOWN_UNREADABLE, UNKNOWN_NO_DIAGNOSTIC
}
