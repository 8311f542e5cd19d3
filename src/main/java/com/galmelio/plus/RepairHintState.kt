package com.galmelio.plus

/**
 * 持久化的 repair 提示状态。
 */
data class RepairHintState(
    /** 提示是否处于激活状态。 */
    val active: Boolean,
    /** 当前 generation。 */
    val generation: Long,
    /** 已修复版本；默认 -1。 */
    val repairedVersion: Long = -1L
)
