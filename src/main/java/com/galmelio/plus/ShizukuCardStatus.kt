package com.galmelio.plus

/**
 * Shizuku state shown by the card: no binder, binder without permission, or
 * authorized.
 */
internal enum class ShizukuCardStatus { NO_BINDER, UNAUTHORIZED, AUTHORIZED }
