package com.galmelio.plus

import com.galmelio.core.CmdGateway

/** The primary [gateway], the su and Shizuku gateways, and the resolved [channel]. */
data class ChannelAssembly(
    val gateway: CmdGateway,
    val suGateway: CmdGateway,
    val shizukuGateway: CmdGateway,
    val channel: ResolvedChannel,
)
