/*
 * Holds probe markers split into three outcome sets, plus the probe's optional exit code.
 */
package com.galmelio.plus

// Probe markers grouped by outcome, plus the probe's exit code.
internal data class DualProbeMarkers(
    val installed: Set<String>,
    val clean: Set<String>,
    val failed: Set<String>,
    val probeRc: Int?,
) {
    /**
     * This is rebuilt on every read, and a marker found in several sets appears once.
     */
    val allMarked: Set<String> get() = installed + clean + failed
}
