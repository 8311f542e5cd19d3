package com.galmelio.plus

import com.galmelio.core.VerifiedTarget

/**
 * Pide al ViewModel un [VerifiedTarget] recién verificado.
 */
suspend fun freshVerifiedTargetOutcome(activity: PolicyActivity): VerifiedTarget =
    activity.vm.fetchFreshVerifiedTarget()
