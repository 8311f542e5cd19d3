/*
 * Suspend call that passes the stored trimmed string to the repository's cloneVerified and returns
 * its outcome.
 */
package com.galmelio.plus

import com.galmelio.core.CloneOutcome

class CloneVerifiedCall internal constructor(
    private val model: DualViewModel,
    private val trimmed: String,
) {
    suspend operator fun invoke(): CloneOutcome = model.repo.cloneVerified(trimmed)
}
