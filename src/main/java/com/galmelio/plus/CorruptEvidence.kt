package com.galmelio.plus

/**
 * 「反查 CORRUPT type」的證據：[key] 為鍵，[typeName] 給訊息，[observedGen] 記錄偵測代次。
 */
data class CorruptEvidence(
    val key: String,
    val typeName: String,
    val observedGen: Long,
)
