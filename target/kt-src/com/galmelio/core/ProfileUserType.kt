/*
 * Classifies a profile's user type, with UNKNOWN serving as ProfileIdentity's default.
 */
package com.galmelio.core

enum class ProfileUserType {
    CLONE,
    OTHER,
    UNKNOWN
}
