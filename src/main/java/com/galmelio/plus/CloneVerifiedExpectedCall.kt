/*
 * Suspend call that clones pkg through the repository's expected-target variant, passing the
 * stored selection target's id and serial.
 */
package com.galmelio.plus

import com.galmelio.core.CloneOutcome

class CloneVerifiedExpectedCall internal constructor(
    private val model: DualViewModel,
    private val pkg: String,
    private val expectedTarget: SelectionTarget,
) {
    suspend operator fun invoke(): CloneOutcome =
        model.repo.cloneVerifiedExpected(pkg, expectedTarget.id, expectedTarget.serial)
}
