/*
 * Probes which packages of a delta are installed for the dual user, and builds the consent a
 * policy write or clear carries from that probe.
 */
package com.galmelio.plus

import com.galmelio.core.CmdGateway
import com.galmelio.core.PmOutputParser
import com.galmelio.core.TrustedList
import java.util.concurrent.CancellationException

/**
 * Lists the dual user's packages once and keeps the delta entries found there; no user id, a
 * failing command or an untrusted listing gives Failed.
 */
suspend fun probeDualApps(delta: Collection<String>, userId: Int?, gateway: CmdGateway = SuCmdGateway()): DualProbeResult {
    if (userId == null) return DualProbeResult.Failed("no-target")
    return try {
        when (val list = PmOutputParser.parsePackagesTrusted(gateway.run(PmOutputParser.buildListPackages(userId)))) {
            is TrustedList.Unknown -> DualProbeResult.Failed(list.reason)
            TrustedList.TrustedEmpty -> DualProbeResult.Ok(emptyList())
            is TrustedList.TrustedFull -> DualProbeResult.Ok(list.packages.filter { it in delta })
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        DualProbeResult.Failed("exec-failed: " + (e.message ?: e.javaClass.simpleName).take(200))
    }
}

/** The dual target of a fresh inventory, or null when none is known. */
fun resolvePreClearDualTarget(state: UiState): PreClearDualTarget? =
    state.inventory.takeIf { it.freshness == InventoryFreshness.FRESH && it.targetId > 0 }
        ?.let { PreClearDualTarget(it.targetId, it.targetSerial) }

/**
 * Captures the target and the delta's installed clones at click time. A write known to remove
 * nothing skips the probe; a missing target or a failed probe is recorded as such.
 */
suspend fun buildFastPathConsent(
    delta: Set<String>,
    resolveTarget: suspend () -> PreClearDualTarget?,
    probe: suspend (Set<String>, Int?) -> DualProbeResult,
    noRemovalKnown: Boolean,
): PolicyWriteConsent {
    val generation = policyWriteGeneration.get()
    if (noRemovalKnown) return PolicyWriteConsent(generation, delta, null, null, emptySet(), additiveNoRemoval = true)
    val target = resolveTarget()
    val result = probe(delta, target?.userId)
    return PolicyWriteConsent(
        generation = generation,
        delta = delta,
        capturedUserId = target?.userId,
        capturedSerial = target?.serial?.toString(),
        capturedInstalled = (result as? DualProbeResult.Ok)?.installed?.toSet().orEmpty(),
        fromFailedProbe = result is DualProbeResult.Failed,
        rootVerifiedEmpty = result is DualProbeResult.Ok && result.installed.isEmpty(),
    )
}
