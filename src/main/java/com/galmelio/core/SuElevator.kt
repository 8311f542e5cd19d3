/*
 * Checks whether commands sent through the gateway run as root and, if so, which dual-app user ID
 * can be targeted. probe runs `id -u`, then `pm list users`, then checks that output's truncation
 * flag, and only after all three pass asks the gateway extension for a verified dual user ID. Each
 * early return reports -1 as the target.
 */
package com.galmelio.core

/**
 * ROOT 直发的提权实现。
 *  - 先确认 `id -u` 为 0，再用 isListUsersOutputOk 校验 `pm list users`（零信任：默认不信）；
 *    通过后才解析经验证的双开用户 ID 作为 targetUserId。
 *  - `level` 声明 [Privilege.ROOT]。
 */
class SuElevator(
    private val gateway: CmdGateway = NoOpGateway(),
) : Elevator {
    override val level: Privilege = Privilege.ROOT

    val whoAmICmd = "id -u"
    val listUsersCmd = "pm list users"
    val userListVerboseCmd = "cmd user list -v"
    val dumpsysUserCmd = "dumpsys user"
    val getpropDualCmd = "getprop sys.dualapp.profile_id"

    override suspend fun probe(): ProbeResult {
        val whoAmI = gateway.run(whoAmICmd)
        // Root means exit code 0 and output exactly 0 after trimming: "0\n" passes, while "2000"
        // or a nonzero exit fails.
        val ok = whoAmI.exit == 0 && whoAmI.out.trim() == "0"
        if (!ok) {
            // Without root the level drops to NONE; every result from probe reports
            // personalResidue as false.
            return ProbeResult(
                level = Privilege.NONE,
                hasShizuku = false,
                hasRoot = false,
                dualUserId = -1,
            )
        }
        val listUsers = gateway.run(listUsersCmd)
        // stdout and stderr are joined with a newline so the check sees both streams together with
        // the exit code.
        if (!PmOutputParser.isListUsersOutputOk(listUsers.out + "\n" + listUsers.err, listUsers.exit)) {
            return ProbeResult(
                level = Privilege.ROOT,
                hasShizuku = false,
                hasRoot = true,
                dualUserId = -1,
            )
        }
        // 命令级截断零信任：绝不信任一段残缺 stdout，目标 ID 记为 -1。
        if (listUsers.truncated) {
            return ProbeResult(
                level = Privilege.ROOT,
                hasShizuku = false,
                hasRoot = true,
                dualUserId = -1,
            )
        }
        // 只有经过多通道验证的双开用户 ID 才作为目标，否则为 -1。
        val uid = resolveVerifiedDualId()
        return ProbeResult(
            level = Privilege.ROOT,
            hasShizuku = false,
            hasRoot = true,
            dualUserId = uid,
        )
    }

    /**
     * Gives -1 when the gateway cannot produce a verified target.
     */
    private suspend fun resolveVerifiedDualId(): Int = gateway.fetchVerifiedDualId()

}
