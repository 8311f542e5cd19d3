/*
 * Dual user identity in which serial and parent ID are always present.
 */
package com.galmelio.core

data class VerifiedDualTarget(
    val userId: Int,
    val serial: Int,
    val parentId: Int,
)
