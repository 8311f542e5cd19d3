/*
 * Returns a profiles snapshot, read fresh from the view model's repository on each call.
 */
package com.galmelio.plus

import com.galmelio.core.ProfilesSnapshot

    private class DualViewModelConfirmRemoveSnap(private val viewModel: DualViewModel) {
  suspend operator fun invoke(): ProfilesSnapshot {
        return viewModel.repo.profilesSnapshot()
            }
}
