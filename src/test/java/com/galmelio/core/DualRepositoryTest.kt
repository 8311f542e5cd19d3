/*
 * Checks that DualRepository sends pm list users through a scripted root shell and turns each
 * UserInfo record into a profile with its user id and label.
 */
package com.galmelio.core

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class DualRepositoryTest {
    /**
     * Answers every command with exit 0, taking the output from the map and using empty output for
     * an unknown command, and records each command sent.
     */
    private class Shell(val answers: Map<String, String>) : CmdGateway {
        override val privilege = Privilege.ROOT
        val sent = mutableListOf<String>()
        override suspend fun run(cmd: String): CmdResult {
            sent += cmd
            return CmdResult(exit = 0, out = answers[cmd] ?: "", err = "")
        }
    }

    @Test
    fun listProfilesParsesUserInfoRecords() = runBlocking {
        val shell = Shell(mapOf("pm list users" to "Users:\n\tUserInfo{0:Owner:c13} running\n\tUserInfo{95:DUAL_APP:1030}\n"))
        val profiles = DualRepository(shell).listProfiles()
        assertEquals(listOf(0, 95), profiles.map { it.userId })
        assertEquals("DUAL_APP", profiles[1].label)
    }
}
