/*
 * Suspend call returning whatever the model repository's fetchDualTarget yields, with no
 * arguments.
 */
package com.galmelio.plus

import com.galmelio.core.DualTargetResult

class FetchDualTargetCall internal constructor(
    private val model: DualViewModel,
) {
    suspend operator fun invoke(): DualTargetResult = model.repo.fetchDualTarget()
}
