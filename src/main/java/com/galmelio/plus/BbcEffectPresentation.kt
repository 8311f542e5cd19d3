package com.galmelio.plus

/**
 * 单项 effect 的呈现元数据。
 */
data class BbcEffectPresentation(
    val summaryRes: Int,
    val dimmed: Boolean,
    val italic: Boolean
)
