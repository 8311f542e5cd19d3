package com.galmelio.core

// Per-package dual-space state.
data class DualAppInfo(
    val packageName: String,
    val userId: Int,
    val dualEnabled: Boolean,
)
