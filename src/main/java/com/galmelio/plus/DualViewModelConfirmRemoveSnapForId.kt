/*
 * Reads a profiles snapshot from the view model's repository each time it is invoked.
 */
package com.galmelio.plus

import com.galmelio.core.ProfilesSnapshot

    private class DualViewModelConfirmRemoveSnapForId(private val viewModel: DualViewModel) {
  suspend operator fun invoke(): ProfilesSnapshot {
        return viewModel.repo.profilesSnapshot()
                }
}
