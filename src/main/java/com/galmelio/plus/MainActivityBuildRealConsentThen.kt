/*
 * Builds a fast-path write consent for the given delta. It resolves the dual target from the view
 * model's current state, probes dual apps, and then hands the consent to the action.
 */
package com.galmelio.plus

class MainActivityBuildRealConsentThen(
  private val delta: Set<String>,
  private val noRemovalKnown: Boolean,
  private val activity: MainActivity,
  private val action: (PolicyWriteConsent) -> Unit,
) {
  suspend fun invoke()
  {
    val consent = buildFastPathConsent(
      delta,
      { resolvePreClearDualTarget(activity.vm.state.value) },
      { ds, uid -> probeDualApps(ds, uid) },
      noRemovalKnown
    )
    // The consent is stored and passed on only while the activity is neither finishing nor
    // destroyed; otherwise the result is dropped.
    if (!activity.isFinishing && !activity.isDestroyed) {
      activity.pendingWarningConsent = consent
      action(consent)
    }
  }
}
