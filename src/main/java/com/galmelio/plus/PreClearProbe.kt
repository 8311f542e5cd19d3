package com.galmelio.plus

/**
 * Probe dual apps trước khi Clear: dò [delta] trên userId của [verifiedTarget] (null nếu không có target).
 */
private suspend fun probePreClearDualApps(
    delta: Set<String>,
    verifiedTarget: PreClearDualTarget?,
): DualProbeResult = probeDualApps(
    delta,
    verifiedTarget?.userId,
)
