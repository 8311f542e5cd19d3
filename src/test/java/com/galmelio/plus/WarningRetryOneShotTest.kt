/*
 * Checks that WarningRetryOneShot allows exactly one consume per onWarningInstalled call, and that
 * a later install re-arms it.
 */
package com.galmelio.plus

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class WarningRetryOneShotTest {
    @Test
    fun allowsOneRetryPerInstalledWarning() {
        val retry = WarningRetryOneShot()
        retry.onWarningInstalled()
        assertTrue(retry.tryConsume(retry.capture()))
        assertFalse(retry.tryConsume(retry.capture()))
        retry.onWarningInstalled()
        assertTrue(retry.tryConsume(retry.capture()))
    }
}
