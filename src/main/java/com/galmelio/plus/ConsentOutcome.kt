/*
 * Returns whatever outcome the policy write consent fence gives for this consent.
 */
package com.galmelio.plus

suspend fun DualViewModel.consentOutcome(consent: PolicyWriteConsent): PreClearContinueOutcome {
    return runPolicyWriteConsentFence(consent)
}
