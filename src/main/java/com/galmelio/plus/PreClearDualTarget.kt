package com.galmelio.plus

/** 预清理使用的 dual 目标：userId + serial 序号。 */
data class PreClearDualTarget(val userId: Int, val serial: Int?)
