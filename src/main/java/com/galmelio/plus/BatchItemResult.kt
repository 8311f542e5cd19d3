package com.galmelio.plus

import com.galmelio.core.CloneOutcome

/**
 * 单包结果。
 */
data class BatchItemResult(
    val appKey: String,
    val pkg: String,
    val outcome: CloneOutcome
)
