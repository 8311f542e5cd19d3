/*
 * Lists four repair outcomes as singleton objects, so callers can match on them exhaustively with
 * when.
 */
package com.galmelio.plus

/**
 * Outcome of a repair operation.
 */
sealed interface RepairResult {
    data object Repaired : RepairResult
    data object RepairedNoBackup : RepairResult
    data object RepairFailed : RepairResult
    data object ServiceUnavailable : RepairResult
}
