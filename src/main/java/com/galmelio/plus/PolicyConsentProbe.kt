/*
 * Runs the dual-app probe over the consent's frozen delta and captured user id, always through the
 * model's su gateway.
 */
package com.galmelio.plus

/**
 * Probes exactly the frozen consent delta under the captured user id, routed
 * through [DualViewModel.suGateway].
 */
class PolicyConsentProbe(
    private val consent: PolicyWriteConsent,
    private val model: DualViewModel,
) : PolicyProbe {
    override suspend fun probe(): DualProbeResult =
        probeDualApps(consent.delta, consent.capturedUserId, model.suGateway)
}
