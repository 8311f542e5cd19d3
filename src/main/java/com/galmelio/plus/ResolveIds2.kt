/*
 * Passes the given user id set to the repository's typed dual-id resolution.
 */
package com.galmelio.plus

import com.galmelio.core.DualIdResolution

suspend fun DualViewModel.resolveIds2(pmIds2: Set<Int>): DualIdResolution = repo.resolveDualUserIdTyped(pmIds2)
