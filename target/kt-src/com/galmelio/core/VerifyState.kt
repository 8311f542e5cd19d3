/*
 * Three-way verification outcome; Unknown carries an optional detail string.
 */
package com.galmelio.core

sealed interface VerifyState {
    data object Installed : VerifyState
    data object NotInstalled : VerifyState
    data class Unknown(val detail: String = "") : VerifyState
}
