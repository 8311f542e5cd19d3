/*
 * Pending removal of one package, stamped at construction with the next removeGeneration value.
 */
package com.galmelio.plus

data class PendingRemove(
    val pkg: String,
    val dualId: Int,
    val dualSerial: Int,
    val profileLabel: String,
    val requestedAtMs: Long,
    val generation: Long = removeGeneration.incrementAndGet(),
)
