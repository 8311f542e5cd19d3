package com.galmelio.plus

/** Resolved privilege channel kind. */
enum class ResolvedChannel { ROOT, SHIZUKU, NOOP, LSPOSED_PLACEHOLDER }
