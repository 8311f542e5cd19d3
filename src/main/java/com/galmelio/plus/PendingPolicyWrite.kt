/*
 * Records a pending policy write for a package set; generation takes the next
 * policyWriteGeneration value at construction, and copy() keeps it.
 */
package com.galmelio.plus

data class PendingPolicyWrite(
    val packages: Set<String>,
    val requestedAtMs: Long,
    val droppedCount: Int = 0,
    val generation: Long = policyWriteGeneration.incrementAndGet(),
    val baseDraftVersion: Long = -1L,
    val baseCoordinatorRevision: Long = -1L,
    val baseFreshGen: Long = -1L,
    val baseWarnedOld: Set<String>? = null,
    val consent: PolicyWriteConsent? = null,
)
