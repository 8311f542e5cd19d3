/*
 * Reruns probeDualApps with the delta and the captured user id carried by the consent.
 */
package com.galmelio.plus

class MainActivityDispatchClearFenceOutcome3 (private val consent: PolicyWriteConsent)
{
  suspend operator fun invoke() = probeDualApps(
    consent.delta,
    consent.capturedUserId,
  )
}
