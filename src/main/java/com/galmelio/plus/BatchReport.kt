package com.galmelio.plus

/**
 * 批量报告：逐项结果与成功 / 失败 / 未知计数。
 */
data class BatchReport(
    val items: List<BatchItemResult> = emptyList(),
    val successCount: Int = 0,
    val failedCount: Int = 0,
    val unknownCount: Int = 0
)
