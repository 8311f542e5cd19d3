package com.galmelio.plus

/** 闸门收到 probe 上报的 old 集时，一并捕获当下的草稿与 guide 状态。 */
internal data class PolicyWarningSnapshot(
    val draft: Set<String>,
    val known: Boolean,
    val corrupt: Boolean,
    val binding: PolicyWarningBinding,
)
