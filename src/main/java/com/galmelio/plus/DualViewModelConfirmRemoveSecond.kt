/*
 * Fetches the dual target from the view model's repository and returns that result unchanged.
 */
package com.galmelio.plus

import com.galmelio.core.DualTargetResult

    private class DualViewModelConfirmRemoveSecond(private val viewModel: DualViewModel) {
  suspend operator fun invoke(): DualTargetResult {
        return viewModel.repo.fetchDualTarget()
                }
}
