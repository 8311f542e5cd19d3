/*
 * Defines the load and save pair for a single RepairHintState snapshot.
 */
package com.galmelio.plus

/**
 * 持久化 repair 提示状态。
 *
 * @property load 读取当前状态。
 * @property save 写入状态。
 */
interface RepairHintStore {
    fun load(): RepairHintState
    fun save(state: RepairHintState)
}
