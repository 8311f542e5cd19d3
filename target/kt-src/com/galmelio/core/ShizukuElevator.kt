/*
 * Reports shell-level privilege by running `pm list users` through the injected gateway, with
 * stdout and stderr joined for the parser check. If that check passes and the output is not
 * truncated, it reads back a verified dual user id. A failed or truncated probe yields NONE with
 * verifiedDualId -1.
 */
package com.galmelio.core

class ShizukuElevator(
    private val gateway: CmdGateway = NoOpGateway(),
) : Elevator {
    override val level = Privilege.SHELL

    val listUsersCmd = "pm list users"
    val userListVerboseCmd = "cmd user list -v"
    val dumpsysUserCmd = "dumpsys user"
    val getpropDualCmd = "getprop sys.dualapp.profile_id"

    override suspend fun probe(): ProbeResult {
        val res = gateway.run(listUsersCmd)
        val cmdOk = PmOutputParser.isListUsersOutputOk(res.out + "\n" + res.err, res.exit)
        if (!cmdOk) {
            return ProbeResult(level = Privilege.NONE, hasShizuku = false, hasRoot = false, dualUserId = -1)
        }
        // Truncated output is rejected even after the parser accepted it, because the check saw
        // only part of the output.
        if (res.truncated) {
            return ProbeResult(level = Privilege.NONE, hasShizuku = false, hasRoot = false, dualUserId = -1)
        }
        val verifiedDualId = resolveVerifiedDualId()
        return ProbeResult(level = Privilege.SHELL, hasShizuku = true, hasRoot = false, dualUserId = verifiedDualId)
    }

    /** 经网关回读并验证双开用户 id。 */
    private suspend fun resolveVerifiedDualId(): Int = gateway.fetchVerifiedDualId()
}
