/*
 * Turns a write consent into a pre-clear outcome through the consent fence.
 */
package com.galmelio.plus

@Suppress("RedundantSuspendModifier")
private suspend fun DualViewModel.clearPolicyDraftConsentOutcome(consent: PolicyWriteConsent): PreClearContinueOutcome =
    runPolicyWriteConsentFence(consent)
