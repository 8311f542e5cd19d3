/*
 * Resolves the given pmIds into a typed dual-user id resolution through the repository.
 */
package com.galmelio.plus

import com.galmelio.core.DualIdResolution

@Suppress("RedundantSuspendModifier")
private suspend fun DualViewModel.resolveClonePmIds(pmIds: Set<Int>): DualIdResolution =
    repo.resolveDualUserIdTyped(pmIds)
