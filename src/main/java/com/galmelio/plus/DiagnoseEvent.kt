package com.galmelio.plus

/**
 * 診斷事件：代碼、中文摘要與下一步，以及可選的結束碼與技術細節。
 */
data class DiagnoseEvent(
    val code: DiagnoseCode,
    val summaryZh: String,
    val nextStepZh: String,
    val exit: Int? = null,
    val techDetail: String = "",
)
