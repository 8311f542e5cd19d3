package com.galmelio.plus

/**
 * 批量报告文案，由调用方注入。
 */
data class BatchReportStrings(
    val summary: (success: Int, failed: Int, unknown: Int, total: Int) -> String,
    val itemSuccess: String,
    val itemFailed: String,
    val itemUnknownRecheck: String,
    val itemUnknownChannel: String,
    val truncated: (total: Int, index: Int, skipped: Int) -> String
)
