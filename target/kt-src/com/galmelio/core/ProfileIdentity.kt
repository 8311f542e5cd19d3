/*
 * Immutable record of one Android user profile; only source is required, while type and confidence
 * default to UNKNOWN and LOW.
 */
package com.galmelio.core

data class ProfileIdentity(
    /** The Android user id of the profile. */
    val userId: Int,
    /** Optional user serial number. */
    val serial: Int? = null,
    val userType: ProfileUserType = ProfileUserType.UNKNOWN,
    val parentId: Int? = null,
    val source: IdentitySource,
    val confidence: IdentityConfidence = IdentityConfidence.LOW,
    val label: String = ""
)
