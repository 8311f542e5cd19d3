/*
 * Supplies wall-clock milliseconds from System.currentTimeMillis through an invocable object.
 */
package com.galmelio.plus

internal object CurrentTimeMillisProvider {
    operator fun invoke(): Long = currentTimeMillis()
    private fun currentTimeMillis(): Long {
        return System.currentTimeMillis()
    }
}
