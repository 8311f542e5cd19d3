package com.galmelio.plus

import com.galmelio.core.CmdGateway

/**
 * Snapshot of the diagnostic state: the [gateway] (if any), whether the
 * capability is held, and the [generation] the snapshot belongs to.
 */
data class DiagnosticEvidence(
    val gateway: CmdGateway? = null,
    val hasCapability: Boolean = false,
    val generation: Long = 0,
)
