/*
 * Asks the repository to remove the pending package's dual entry, with a guard that holds only
 * while this removal stays pending.
 */
package com.galmelio.plus

import com.galmelio.core.RemoveOutcome

    private class DualViewModelConfirmRemoveRes(private val viewModel: DualViewModel, private val cur: PendingRemove) {
  suspend operator fun invoke(): RemoveOutcome {
        return viewModel.repo.removeVerifiedExpected(cur.pkg, cur.dualId, cur.dualSerial) {
                      viewModel._state.value.pendingRemove == cur
        }
                }
}
