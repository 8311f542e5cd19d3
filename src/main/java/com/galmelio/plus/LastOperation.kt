package com.galmelio.plus

/**
 * The most recent recorded operation: its id, the app it concerned, the pinned target,
 * the phase it reached, when it happened and a free-form [detail].
 */
data class LastOperation(
    val opId: String = "",
    val appKey: String = "",
    val pinnedTarget: Int = -1,
    val phase: OpPhase = OpPhase.UNKNOWN,
    val timeMs: Long = 0L,
    val detail: String = "",
)
