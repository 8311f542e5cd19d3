package com.galmelio.core

/** Gateway with no privileged channel behind it: every command fails without touching the system. */
class NoOpGateway : CmdGateway {
    override val privilege: Privilege = Privilege.NONE

    override suspend fun run(cmd: String): CmdResult = CmdResult(exit = 1, out = "", err = "no privileged channel")
}
