/*
 * Result of probing a version key: absent, present with a value, invalid or unavailable.
 */
package com.galmelio.hook

sealed interface VersionProbeResult {
    data object Absent : VersionProbeResult

    data class Present(val value: Long) : VersionProbeResult

    data object Invalid : VersionProbeResult

    data object Unavailable : VersionProbeResult
}
