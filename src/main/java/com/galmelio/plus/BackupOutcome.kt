/*
 * Enumerates the three per-item results a backup step can report.
 */
package com.galmelio.plus

/**
 * 备份的逐项结果。
 */
enum class BackupOutcome {
    Written,
    Failed,
    Skipped
}
