package com.galmelio.plus

/**
 * Probe dual apps trước khi Write: dò [delta] trên userId của [verifiedTarget] (null nếu không có target).
 */
private suspend fun probePreWriteDualApps(
    delta: Set<String>,
    verifiedTarget: PreClearDualTarget?,
): DualProbeResult = probeDualApps(
    delta,
    verifiedTarget?.userId,
)
