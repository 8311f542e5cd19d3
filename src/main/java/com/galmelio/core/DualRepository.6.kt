/*
 * Removes a package for one verified target user through a command gateway, and guards against
 * that target changing identity between being read and being written. removeVerified first loads a
 * profile snapshot and the verified target. It re-reads the target and compares the two with
 * checkTargetDrift, then builds and runs the uninstall command. Before trusting any verify list,
 * it re-reads the target once more. Every exit is a RemoveOutcome, and gateway exceptions other
 * than cancellation become ChannelError.
 */
package com.galmelio.core

import java.util.concurrent.CancellationException

class DualRepository(private val gateway: CmdGateway) {

    /** Uninstall [pkg] for the VERIFIED target user only. */
    suspend fun removeVerified(pkg: String): RemoveOutcome {
        val s = profilesSnapshot()
        if (s is ProfilesSnapshot.ChannelError) return RemoveOutcome.ChannelError(s.detail)
        // Any snapshot that is not ChannelError is read as Loaded here.
        val listed = (s as ProfilesSnapshot.Loaded).profiles
        val before = fetchVerifiedTarget() ?: return RemoveOutcome.NoDual
        // A verified target missing from the listed profiles is reported as NoDual rather than as
        // an error.
        if (listed.none { it.userId == before.userId }) return RemoveOutcome.NoDual
        // TOCTOU guard: re-read the target immediately before the write,
        // never reusing the earlier snapshot across an await gap.
        checkTargetDrift(before, fetchVerifiedTarget())?.let { return RemoveOutcome.VerifyUnknown(before.userId, it) }
        val pkgT = pkg.trim()
        val cmd = try {
            PmOutputParser.buildUninstall(pkgT, before.userId)
        } catch (_: IllegalArgumentException) {
            // If buildUninstall rejects the trimmed name, the outcome carries the trimmed form,
            // not the caller's raw string.
            return RemoveOutcome.InvalidPackage(pkgT)
        }
        val res = try {
            gateway.run(cmd)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so coroutine cancellation propagates instead of being
            // reported as a channel error.
            throw e
        } catch (e: Exception) {
            // Falls back to the exception's simple class name when it has no message.
            return RemoveOutcome.ChannelError("channel error: ${e.message ?: e.javaClass.simpleName}")
        }
        // When the receipt is unknown, the exit code cannot decide the result, so a verify list
        // probe does.
        val unknownReceipt = isUnknownAfterSend(res)
        if (unknownReceipt) {
            val transportLostHere = res.transportUnknown
            // Both text classifications are only set when the run neither timed out nor lost its
            // transport.
            val writeTimeoutClassified =
                !res.timedOut && !transportLostHere && isServiceTimeoutText(res.err)
            val postSpawnly =
                !res.timedOut && !transportLostHere && isPostSpawnTransportText(res.err)
            // Post write, before the verify list: re-confirm the target. A drift
            // means the verify list could belong to another user, so it is never
            // a clean Success.
            checkTargetDrift(before, fetchVerifiedTarget())?.let { return RemoveOutcome.VerifyUnknown(before.userId, it) }
            return when (val st = verifyListProbe(pkgT, before.userId)) {
                is VerifyState.NotInstalled -> RemoveOutcome.Success(before.userId)
                is VerifyState.Installed -> {
                    // The package is still present after an unknown receipt, so this is
                    // VerifyUnknown and never StillInstalled.
                    val detail = writeTimeoutReverseDetail(
                        "present",
                        "remove",
                        writeTimeoutClassified,
                        transportLostHere,
                        postSpawnly,
                        res.err,
                    )
                    RemoveOutcome.VerifyUnknown(before.userId, detail)
                }
                is VerifyState.Unknown -> {
                    val outcomeDetail = writeTimeoutDetail(
                        st.detail,
                        writeTimeoutClassified,
                        transportLostHere,
                        postSpawnly,
                        res.err,
                    )
                    RemoveOutcome.VerifyUnknown(before.userId, outcomeDetail)
                }
            }
        }
        // Success is judged on stdout and stderr joined with a newline, together with the exit
        // code.
        if (!PmOutputParser.isSuccess(res.out + "\n" + res.err, res.exit)) {
            // Prefers stderr, then stdout, then a fixed text when both are empty.
            return RemoveOutcome.RemoveFailed(res.err.ifEmpty { res.out.ifEmpty { "remove failed" } })
        }
        // Same TOCTOU guard on the clean-remove path before its verify list.
        checkTargetDrift(before, fetchVerifiedTarget())?.let { return RemoveOutcome.VerifyUnknown(before.userId, it) }
        return when (val st = verifyListProbe(pkgT, before.userId)) {
            is VerifyState.NotInstalled -> RemoveOutcome.Success(before.userId)
            is VerifyState.Installed -> RemoveOutcome.StillInstalled(before.userId)
            is VerifyState.Unknown -> RemoveOutcome.VerifyUnknown(before.userId, st.detail)
        }
    }

    /** Fresh re-read vs the pre-write anchor: anything short of continuity is a
     *  write the program cannot attribute. Null = target still means the same. */
    private fun checkTargetDrift(before: VerifiedTarget, after: VerifiedTarget?): String? {
        if (after == null) return "identity-changed: target vanished after write (before=${before.userId})"
        if (after.userId != before.userId) return "identity-changed: id drifted before=${before.userId} after=${after.userId}"
        // A null breach with the same userId means the target still counts as continuous.
        val breach = continuityBreach(before, after) ?: return null
        // The breach text is mapped by prefix. For example, one starting "serial changed" yields a
        // serial-reuse message with both serials, and any unmatched breach is reported as parent
        // reuse.
        return when {
            breach.startsWith("continuity lost") ->
                "identity-changed: serial continuity lost before=${before.serial} after missing (reuse suspected)"
            breach.startsWith("serial changed") ->
                "identity-changed: serial reuse suspected before=${before.serial} after=${after.serial}"
            else ->
                "identity-changed: parent reuse suspected before=${before.parentId} after=${after.parentId}"
        }
    }
}
