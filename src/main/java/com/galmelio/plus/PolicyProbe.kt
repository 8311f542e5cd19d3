/*
 * One dual-app probe, run when a consent is re-checked.
 */
package com.galmelio.plus

interface PolicyProbe {
    suspend fun probe(): DualProbeResult
}
