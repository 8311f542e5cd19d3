/*
 * Resolves the dual-app user from three gateway commands. The verbose user list and dumpsys user
 * are mandatory: both must be untruncated, exit 0 and pass the identity-channel check before
 * getprop runs. Any failure returns null, which fetchVerifiedDualId maps to -1.
 */
package com.galmelio.core

import java.util.concurrent.CancellationException

internal suspend fun CmdGateway.fetchVerifiedDualId(): Int =
    fetchVerifiedTarget()?.userId ?: -1

internal suspend fun CmdGateway.fetchVerifiedTarget(): VerifiedTarget? {
    val listVerbose = try {
        this.run("cmd user list -v")
    } catch (ignored: InterruptedException) {
        Thread.currentThread().interrupt()
        return null
    } catch (e: Exception) {
        // Rethrowing keeps coroutine cancellation from being treated as a failed command.
        if (e is CancellationException) throw e
        null
    } ?: return null
    val dumpsys = try {
        this.run("dumpsys user")
    } catch (ignored: InterruptedException) {
        Thread.currentThread().interrupt()
        return null
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        null
    } ?: return null
    if (listVerbose.truncated || dumpsys.truncated) return null
    if (listVerbose.exit != 0 || dumpsys.exit != 0) return null
    if (!PmOutputParser.isIdentityChannelOk(listVerbose.out + "\n" + listVerbose.err, listVerbose.exit)) return null
    if (!PmOutputParser.isIdentityChannelOk(dumpsys.out + "\n" + dumpsys.err, dumpsys.exit)) return null

    // getprop 失败不致命：属性 ID 缺省为 null，由解析器只凭前两路输出判断。
    val propResult = try {
        this.run("getprop sys.dualapp.profile_id")
    } catch (ignored: InterruptedException) {
        Thread.currentThread().interrupt()
        return null
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        null
    }
    // A truncated property output aborts resolution, unlike a getprop call that throws.
    if (propResult != null && propResult.truncated) return null
    val propId = if (propResult != null &&
        PmOutputParser.isIdentityChannelOk(propResult.out + "\n" + propResult.err, propResult.exit)
    ) {
        PmOutputParser.parseDualPropertyId(propResult.out)
    } else {
        null
    }
    return PmOutputParser.resolveDualTarget(listVerbose.out, dumpsys.out, propId)
}
