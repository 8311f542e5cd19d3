/*
 * Suspend call returning the model repository's current profiles snapshot, with no arguments.
 */
package com.galmelio.plus

import com.galmelio.core.ProfilesSnapshot

class CloneProfilesSnapshotCall internal constructor(
    private val model: DualViewModel,
) {
    suspend operator fun invoke(): ProfilesSnapshot = model.repo.profilesSnapshot()
}
