package com.galmelio.plus

/**
 * 批量确认请求携带的快照：所选 key、数量、目标 id / 序号、代次与是否新鲜。
 */
data class BatchConfirmRequest(
    val selectedKeys: Set<String>,
    val count: Int,
    val targetId: Int,
    val targetSerial: Int,
    val generation: Long,
    val wasFresh: Boolean
)
