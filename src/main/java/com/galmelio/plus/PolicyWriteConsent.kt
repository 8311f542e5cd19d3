package com.galmelio.plus

/** 一次写入意图：确认同意 + 点击时刻的 generation/预写集/身份/Root 快照。 */
data class PolicyWriteConsent(
    val generation: Long,
    val delta: Set<String>,
    val capturedUserId: Int?,
    val capturedSerial: String?,
    val capturedInstalled: Set<String>,
    val fromFailedProbe: Boolean = false,
    val rootVerifiedEmpty: Boolean = false,
    val additiveNoRemoval: Boolean = false,
)
