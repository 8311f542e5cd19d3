/*
 * Defines a read-and-set pair for a one-way risk acknowledgement flag.
 */
package com.galmelio.plus

/**
 * 风险确认状态存储。
 *
 * @property isAcknowledged 是否已点过风险确认。
 * @property markAcknowledged 持久化确认状态。
 */
interface RiskAckStore {
    fun isAcknowledged(): Boolean
    fun markAcknowledged()
}
