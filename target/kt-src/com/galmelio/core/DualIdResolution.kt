/*
 * Keeps "no dual user" apart from "read failed" so a failure is not taken as absence.
 */
package com.galmelio.core

// Tri-state result for a dual-user id read.
sealed interface DualIdResolution {
    data object Absent : DualIdResolution

    data class Confirmed(val userId: Int) : DualIdResolution

    data class Unknown(val detail: String = "") : DualIdResolution
}
