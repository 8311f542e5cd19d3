/*
 * Four write phases; only RECONCILING opens the snooze gate in policyWriteSnoozeEnabled.
 */
package com.galmelio.plus

/**
 * Policy 写入在 UI 上的生命周期阶段：
 * IDLE（常态）、QUEUED（排队）、SAVING（写入中）、RECONCILING（写完成后的收口态）。
 */
enum class PolicyWritePhase {
    IDLE,
    QUEUED,
    SAVING,
    RECONCILING,
}
