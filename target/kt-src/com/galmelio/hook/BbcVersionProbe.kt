/*
 * Classifies the stored version: a missing key gives Absent, a value of 1 or more gives Present,
 * any lower value or a cast failure gives Invalid, and other errors give Unavailable.
 */
package com.galmelio.hook

internal fun probeVersion(view: VersionPrefsView): VersionProbeResult = try {
    when {
        !view.containsVersion() -> VersionProbeResult.Absent
        else -> {
            val version = view.readVersion(-1L)
            if (version >= 1L) VersionProbeResult.Present(version) else VersionProbeResult.Invalid
        }
    }
} catch (_: ClassCastException) {
    VersionProbeResult.Invalid
} catch (_: Throwable) {
    VersionProbeResult.Unavailable
}
