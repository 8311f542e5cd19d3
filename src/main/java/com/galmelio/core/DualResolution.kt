package com.galmelio.core

/** Outcome of [SamsungProfileAdapter.resolveDual]: a confirmed clone, a refusal with its reason, or too little evidence. */
sealed interface DualResolution {
    data class Confirmed(val userId: Int, val serial: Int?, val parentId: Int?) : DualResolution

    data class Refused(val reason: String) : DualResolution

    data object Unknown : DualResolution
}
