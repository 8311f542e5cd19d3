package com.galmelio.plus

/**
 * 探测决策：拟返回的 [ResolvedChannel] + 可能要回写的降级记录。
 *
 * - [channel]：本次返回给调用方的结果。
 * - [degrade] 非空：需要回写的降级记录；为空则无需回写。
 */
data class AutoProbeDecision(
    val channel: ResolvedChannel,
    val degrade: WriteBlock? = null
)
