/*
 * Queries the repository for the verify state of the pending removal's package and dual id.
 */
package com.galmelio.plus

import com.galmelio.core.VerifyState

    private class DualViewModelConfirmRemoveSt(private val viewModel: DualViewModel, private val cur: PendingRemove) {
  suspend operator fun invoke(): VerifyState {
        return viewModel.repo.verifyState(cur.pkg, cur.dualId)
                }
}
