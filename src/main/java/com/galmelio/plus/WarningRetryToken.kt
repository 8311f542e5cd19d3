/*
 * A snapshot of the retry gate: the install generation and whether it was consumed.
 */
package com.galmelio.plus

data class WarningRetryToken(val generation: Int, val consumed: Boolean = false)
