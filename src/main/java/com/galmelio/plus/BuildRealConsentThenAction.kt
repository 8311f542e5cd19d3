/*
 * Builds the fast-path consent, then stores it on the activity and passes it to the callback.
 */
package com.galmelio.plus

/**
 * Construye el [PolicyWriteConsent] real por el fast-path (con `noRemovalKnown`)
 * y LUEGO corre [action] con él, sólo si la Activity sigue viva. El consent
 * queda además guardado en `pendingWarningConsent`.
 */
suspend fun buildRealConsentThenAction(
    delta: Set<String>,
    noRemovalKnown: Boolean,
    activity: PolicyActivity,
    action: (PolicyWriteConsent) -> Unit
) {
    val consent = buildFastPathConsent(
        delta,
        { resolvePreClearDualTarget(activity.vm.state.value) },
        { ids, uid -> probeDualApps(ids, uid) },
        noRemovalKnown
    )
    // Checked after the suspending build, because the activity may have finished meanwhile; in
    // that case nothing is stored and action never runs.
    if (activity.isFinishing || activity.isDestroyed) return
    activity.pendingWarningConsent = consent
    action(consent)
}
