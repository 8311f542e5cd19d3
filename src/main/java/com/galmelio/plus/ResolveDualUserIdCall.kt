/*
 * Suspend call passing the captured pmIdsStart set to the repository's typed dual user id
 * resolver.
 */
package com.galmelio.plus

import com.galmelio.core.DualIdResolution

class ResolveDualUserIdCall internal constructor(
    private val model: DualViewModel,
    private val pmIdsStart: Set<Int>,
) {
    suspend operator fun invoke(): DualIdResolution = model.repo.resolveDualUserIdTyped(pmIdsStart)
}
