/*
 * Resolved dual user, where serial and parent ID may be null.
 */
package com.galmelio.core

data class VerifiedTarget(
    val userId: Int,
    val serial: Int?,
    val parentId: Int?,
)
