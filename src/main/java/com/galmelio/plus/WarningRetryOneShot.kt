/*
 * Allows one retry per installed warning, using an atomic generation counter plus a consumed flag.
 */
package com.galmelio.plus

import java.util.concurrent.atomic.AtomicReference

class WarningRetryOneShot {
    private val ref = AtomicReference(WarningRetryToken(0, false))

    fun onWarningInstalled() {
        ref.updateAndGet { token ->
            token.copy(generation = token.generation + 1, consumed = false)
        }
    }

    fun capture(): WarningRetryToken = ref.get()

    /**
     * Succeeds only if the token is not consumed yet and the reference still holds this exact
     * instance, so a consume or a new install since capture makes it fail.
     */
    fun tryConsume(token: WarningRetryToken): Boolean =
        !token.consumed && ref.compareAndSet(token, token.copy(consumed = true))

    val currentGeneration: Int get() = ref.get().generation
}
