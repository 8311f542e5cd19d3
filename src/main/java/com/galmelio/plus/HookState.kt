/*
 * Immutable hook state record; its defaults describe an inactive hook with no scopes.
 */
package com.galmelio.plus

data class HookState(
    val active: Boolean = false,
    val scopes: Set<String> = emptySet(),
    val raw: String? = null,
)
