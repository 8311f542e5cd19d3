/*
 * Sealed reason for a block; Keyed wraps a WriteBlock.
 */
package com.galmelio.plus

sealed interface BlockReason {
    data class Keyed(val block: WriteBlock) : BlockReason
}
