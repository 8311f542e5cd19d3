/*
 * Checks whether a package is present for a second user profile, lists packages there, and
 * installs an existing package into it, all through a command gateway. Each public method starts
 * from a profile snapshot, and a channel error there becomes an unknown or null result rather than
 * a definite answer. cloneVerified fetches a verified target, checks that it has not drifted
 * before writing, and runs an install-existing command. After the command it fetches the target
 * again and probes the package list, so the command's receipt alone never decides success.
 */
package com.galmelio.core

import java.util.concurrent.CancellationException

class DualRepository(private val gateway: CmdGateway) {

    suspend fun verifyState(pkg: String, dualId: Int): VerifyState {
        // A channel error gives Unknown with the snapshot's detail; otherwise the check runs on
        // the loaded profiles with null as the last argument.
        return when (val snap = profilesSnapshot()) {
            is ProfilesSnapshot.ChannelError -> VerifyState.Unknown(snap.detail)
            is ProfilesSnapshot.Loaded -> verifyOnProfiles(pkg, dualId, snap.profiles, null)
        }
    }

    suspend fun listClonedPackages(): List<String>? {
        // target 解析失败视为不确定，返回 null
        val target = fetchVerifiedTarget()
        if (target == null) return null
        // profile 列表里没有 target 用户时同样返回 null
        return when (val snap = profilesSnapshot()) {
            is ProfilesSnapshot.ChannelError -> null
            is ProfilesSnapshot.Loaded -> {
                // Matching is by userId only; when that user is present, the listing uses the
                // target's userId and passes the target along.
                if (snap.profiles.none { it.userId == target.userId }) null
                else listOnProfiles(target.userId, snap.profiles, target)
            }
        }
    }

    /**
     * Overload keyed by a caller-supplied dualId instead of a fetched target; expected defaults to
     * null.
     */
    suspend fun listClonedPackages(dualId: Int, expected: VerifiedTarget? = null): ListClonedResult {
        return when (val snap = profilesSnapshot()) {
            is ProfilesSnapshot.ChannelError -> ListClonedResult.Unknown
            is ProfilesSnapshot.Loaded -> listOnProfilesResult(dualId, snap.profiles, expected)
        }
    }

    suspend fun cloneVerified(pkg: String): CloneOutcome {
        // The profile list is read before any target fetch, so a channel error returns without
        // touching the target.
        val list = when (val snap = profilesSnapshot()) {
            is ProfilesSnapshot.Loaded -> snap.profiles
            is ProfilesSnapshot.ChannelError -> return CloneOutcome.ChannelError(snap.detail)
        }
        val target = fetchVerifiedTarget()
        // uid is the target's userId only when that user appears in the profile list; a null
        // target and an absent user both give NoDual.
        val uid = when {
            target == null -> return CloneOutcome.NoDual
            list.none { it.userId == target.userId } -> return CloneOutcome.NoDual
            else -> target.userId
        }

        // 写命令之前再抓一次 target，身份漂移则结果不确定
        val postList = fetchVerifiedTarget()
        // Compares the first fetch with this pre-write fetch; any non-null drift detail stops here
        // before a command is sent.
        val drift = checkTargetDrift(target, postList)
        if (drift != null) return CloneOutcome.VerifyUnknown(uid, drift)

        // The trimmed name is used both in the command and in every later list probe.
        val trimmed = pkg.trim()
        val cmd = try {
            PmOutputParser.buildInstallExisting(trimmed, uid)
        } catch (e: IllegalArgumentException) {
            return CloneOutcome.InvalidPackage(trimmed)
        }
        val set = try { gateway.run(cmd) } catch (e: CancellationException) {
            // 协程取消必须原样抛出，不能当作通道错误
            throw e
        } catch (e: Exception) {
            // When the exception has no message, its simple class name is used.
            return CloneOutcome.ChannelError("channel error: ${e.message ?: e.javaClass.simpleName}")
        }

        // 写命令发出后回执不可信：重新确认 target 后用列表探测判定结果
        if (isUnknownAfterSend(set)) {
            val transportLost = set.transportUnknown
            // Both text checks count only when the run neither timed out nor lost transport.
            val slow = !set.timedOut && !transportLost && isServiceTimeoutText(set.err)
            val postSpawnTransport = !set.timedOut && !transportLost && isPostSpawnTransportText(set.err)
            val getTargetPostFail = fetchVerifiedTarget()
            val driftFail = checkTargetDrift(target, getTargetPostFail)
            if (driftFail != null) return CloneOutcome.VerifyUnknown(uid, driftFail)
            val finalResult = verifyListProbe(trimmed, uid)
            return when (finalResult) {
                is VerifyState.Installed -> CloneOutcome.Success(uid)
                is VerifyState.NotInstalled -> {
                    // An absent package after an uncertain send is still not reported as a
                    // failure, only as unknown with a reason.
                    val detail = writeTimeoutReverseDetail(
                        "absent",
                        "clone",
                        slow,
                        transportLost,
                        postSpawnTransport,
                        set.err
                    )
                    CloneOutcome.VerifyUnknown(uid, detail)
                }
                is VerifyState.Unknown -> {
                    val detail = writeTimeoutDetail(
                        finalResult.detail,
                        slow,
                        transportLost,
                        postSpawnTransport,
                        set.err
                    )
                    CloneOutcome.VerifyUnknown(uid, detail)
                }
            }
        }
        // Success is judged on stdout and stderr joined by a newline, together with the exit code.
        if (!PmOutputParser.isSuccess(set.out + "\n" + set.err, set.exit)) {
            // 只回真实 stderr，为空时退回 stdout
            val diag = set.err.ifEmpty { set.out.ifEmpty { "clone failed" } }
            return CloneOutcome.InstallFailed(diag)
        }

        // 成功路径同样在写后重抓 target 做身份比对，再独立验证安装结果
        val getTargetPostOk = fetchVerifiedTarget()
        val driftOk = checkTargetDrift(target, getTargetPostOk)
        if (driftOk != null) return CloneOutcome.VerifyUnknown(uid, driftOk)
        val finalState = verifyListProbe(trimmed, uid)
        return when (finalState) {
            is VerifyState.Installed -> CloneOutcome.Success(uid)
            is VerifyState.NotInstalled -> CloneOutcome.VerifyFailed(uid)
            is VerifyState.Unknown -> CloneOutcome.VerifyUnknown(uid, finalState.detail)
        }
    }

}
