package com.galmelio.plus

import com.galmelio.core.VerifiedTarget

/**
 * Lấy [VerifiedTarget] mới từ view model qua `DualViewModel.fetchFreshVerifiedTarget`.
 */
internal suspend fun MainActivity.fetchVerifiedTarget(): VerifiedTarget = vm.fetchFreshVerifiedTarget()
