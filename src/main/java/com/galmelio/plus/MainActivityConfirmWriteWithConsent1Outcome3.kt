/*
 * Probes dual apps using the delta and the captured user id stored in the consent.
 */
package com.galmelio.plus

class MainActivityConfirmWriteWithConsent1Outcome3(private val consent: PolicyWriteConsent)
{
  suspend operator fun invoke() = probeDualApps(
    consent.delta,
    consent.capturedUserId,
  )
}
