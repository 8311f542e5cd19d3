/*
 * Suspend call returning the repository's profilesSnapshot result; its body is the same as
 * CloneProfilesSnapshotCall's.
 */
package com.galmelio.plus

import com.galmelio.core.ProfilesSnapshot

class CloneSelectedProfilesSnapshotCall internal constructor(
    private val model: DualViewModel,
) {
    suspend operator fun invoke(): ProfilesSnapshot = model.repo.profilesSnapshot()
}
