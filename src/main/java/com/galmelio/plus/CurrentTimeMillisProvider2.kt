/*
 * A second invocable source of wall-clock milliseconds, also read from System.currentTimeMillis.
 */
package com.galmelio.plus

internal object CurrentTimeMillisProvider2 {
    operator fun invoke(): Long = currentTimeMillis()
    private fun currentTimeMillis(): Long {
        return System.currentTimeMillis()
    }
}
