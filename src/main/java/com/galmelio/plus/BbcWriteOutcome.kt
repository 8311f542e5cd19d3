/*
 * Result of a toggle write: a confirmed value, or Unknown.
 */
package com.galmelio.plus

sealed class BbcWriteOutcome {
    data class Confirmed(val value: Boolean) : BbcWriteOutcome()
    data object Unknown : BbcWriteOutcome()
}
