package com.galmelio.hook

/** Gate outcome: whether the gate is open, and when an OFF state was confirmed (if any). */
internal data class BbcGateDecision(val open: Boolean, val confirmedOffAtMs: Long?)
