/*
 * Suspends until the view model returns a freshly verified target, then passes it straight
 * through.
 */
package com.galmelio.plus

import com.galmelio.core.VerifiedTarget

// Fresh verified target from the view model.
suspend fun MainActivity.fetchVerifiedTarget(): VerifiedTarget {
        return vm.fetchFreshVerifiedTarget()
    }
