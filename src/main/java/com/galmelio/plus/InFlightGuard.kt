/*
 * Single-flag mutual exclusion: compareAndSet lets exactly one caller enter until exit clears the
 * flag, and exit does not check which caller holds it.
 */
package com.galmelio.plus

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Non-reentrant in-flight flag.
 * [tryEnter] returns false if another caller already holds it.
 */
class InFlightGuard {
    private val inFlight = AtomicBoolean(false)

    /** @return true if this caller now owns the guard; false ⇒ it is already held. */
    fun tryEnter(): Boolean = inFlight.compareAndSet(false, true)

    /** Caller MUST pair every successful tryEnter with exactly one exit(). */
    fun exit() {
        inFlight.set(false)
    }
}
