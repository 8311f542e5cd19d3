/*
 * Asks the repository for a new profiles snapshot each call, caching nothing.
 */
package com.galmelio.plus

import com.galmelio.core.ProfilesSnapshot

suspend fun DualViewModel.freshSnapForNoDual(): ProfilesSnapshot = repo.profilesSnapshot()
