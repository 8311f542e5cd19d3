package com.galmelio.plus

/**
 * 已确认的批量克隆请求：目标 id / 序号与所选 key 集合。
 */
data class ApprovedBatchCloneRequest(
    val targetId: Int,
    val targetSerial: Int,
    val selectedKeys: Set<String>
)
