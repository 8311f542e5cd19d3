/*
 * Suspends until the activity's view model returns a freshly fetched verified target.
 */
package com.galmelio.plus

import com.galmelio.core.VerifiedTarget

class MainActivityConfirmWriteWithConsent1Outcome2(private val activity: MainActivity)
{
  suspend operator fun invoke(): VerifiedTarget = activity.vm.fetchFreshVerifiedTarget()
}
