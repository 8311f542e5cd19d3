/*
 * Per-key Long values with a generation and an overflow flag defaulting false.
 */
package com.galmelio.plus

data class PoisonState(
    val entries: Map<WeakPrefKey, Long>,
    val gen: Long,
    val overflow: Boolean = false,
)
