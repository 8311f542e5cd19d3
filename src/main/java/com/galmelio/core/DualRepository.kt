/*
 * Reads device user profiles and resolves which user id is the dual profile, by running shell
 * commands through the gateway and parsing their output. profilesSnapshot runs the user listing
 * and reports a thrown, truncated or failing run as ChannelError; listProfiles flattens that to a
 * list. resolveDualUserIdTyped runs the verbose and dumpsys listings, then the property read,
 * checking each for faults before merging the parsed ids for SamsungProfileAdapter.resolveDual. In
 * every gateway call, cancellation is rethrown and interruption re-sets the thread's interrupt
 * flag before returning a failure value.
 */
package com.galmelio.core

import java.util.concurrent.CancellationException

class DualRepository(private val gateway: CmdGateway) {

    companion object {
        const val CMD_LIST_USERS = "pm list users"

        // Typed identity channels read by the verified resolver.
        const val CMD_USER_LIST_VERBOSE = "cmd user list -v"
        const val CMD_DUMPSYS_USER = "dumpsys user"
        const val CMD_GETPROP_DUAL = "getprop sys.dualapp.profile_id"

        /** Maximum verification attempts. */
        const val VERIFY_MAX_ATTEMPTS = 3
        const val VERIFY_RETRY_DELAY_MS = 1_500L
    }

    /**
     * Retry delay indirection; internal so it can be replaced.
     */
    @Volatile
    internal var delayFn: suspend (Long) -> Unit = { ms -> kotlinx.coroutines.delay(ms) }

    /**
     * A failed channel and a device with no users both come back as an empty list here; callers
     * that need the difference use profilesSnapshot.
     */
    suspend fun listProfiles(): List<DualProfile> = when (val snap = profilesSnapshot()) {
        is ProfilesSnapshot.Loaded -> snap.profiles
        is ProfilesSnapshot.ChannelError -> emptyList()
    }

    suspend fun profilesSnapshot(): ProfilesSnapshot {
        // CancellationException is caught ahead of the generic Exception clause, because it is
        // itself an Exception and would otherwise be turned into a ChannelError instead of
        // cancelling the coroutine.
        val exec = try {
            gateway.run(CMD_LIST_USERS)
        } catch (e: CancellationException) {
            throw e
        } catch (e: InterruptedException) {
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // for code further up.
            Thread.currentThread().interrupt()
            return ProfilesSnapshot.ChannelError(
                "channel error: ${e.message ?: e.javaClass.simpleName}",
            )
        } catch (e: Exception) {
            return ProfilesSnapshot.ChannelError(
                "channel error: ${e.message ?: e.javaClass.simpleName}",
            )
        }
        // Truncation is checked before parsing so that a cut-off list is never reported as a
        // complete Loaded snapshot.
        if (exec.truncated) {
            return ProfilesSnapshot.ChannelError("channel error: truncated identity evidence")
        }
        // Both streams are joined so the parser also sees failure text written only to stderr.
        if (!PmOutputParser.isListUsersOutputOk(exec.out + "\n" + exec.err, exec.exit)) {
            // The message falls back from stderr to stdout to a fixed text, so it is never empty.
            return ProfilesSnapshot.ChannelError(
                exec.err.ifEmpty { exec.out.ifEmpty { "channel failed" } },
            )
        }
        return ProfilesSnapshot.Loaded(PmOutputParser.parseUsers(exec.out))
    }

    /**
     * Verified re-read of the dual-profile id through the gateway.
     */
    suspend fun resolveDualUserId(): Int? = fetchVerifiedDualId()

    /**
     * Same result as resolveDualUserId, which hands the gateway to fetchVerifiedDualId.
     */
    suspend fun resolveDualUserIdVerified(): Int? = resolveDualUserId()

    private suspend fun fetchVerifiedDualId(): Int? {
        return fetchVerifiedDualId(gateway)
    }

    /**
     * Typed resolver over the verbose, dumpsys and property channels.
     * Channel faults (throw, truncation, nonzero exit, malformed output)
     * and adapter refusals collapse to [DualIdResolution.Unknown];
     * cancellation is rethrown.
     */
    suspend fun resolveDualUserIdTyped(
        pmIds: Set<Int>? = null,
    ): DualIdResolution {
        val verboseExec: CmdResult
        val dumpsysExec: CmdResult
        // Both listings must succeed before the property is read; a throw from either ends the
        // whole resolution as Unknown.
        try {
            verboseExec = gateway.run(CMD_USER_LIST_VERBOSE)
            dumpsysExec = gateway.run(CMD_DUMPSYS_USER)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            return DualIdResolution.Unknown("typed channel interrupted: ${e.message ?: e.javaClass.simpleName}")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return DualIdResolution.Unknown("typed channel threw: ${e.message ?: e.javaClass.simpleName}")
        }
        when {
            verboseExec.truncated || dumpsysExec.truncated ->
                return DualIdResolution.Unknown("typed channel truncated identity evidence")
            // Any nonzero exit is rejected outright, before the parser's own check runs on the
            // combined output.
            verboseExec.exit != 0 || dumpsysExec.exit != 0 ->
                return DualIdResolution.Unknown("typed channel exit (verbose=${verboseExec.exit} dumpsys=${dumpsysExec.exit})")
            !PmOutputParser.isIdentityChannelOk(
                verboseExec.out + "\n" + verboseExec.err, verboseExec.exit,
            ) -> return DualIdResolution.Unknown("typed verbose channel reports failure")
            !PmOutputParser.isIdentityChannelOk(
                dumpsysExec.out + "\n" + dumpsysExec.err, dumpsysExec.exit,
            ) -> return DualIdResolution.Unknown("typed dumpsys channel reports failure")
        }
        val propExec = try {
            gateway.run(CMD_GETPROP_DUAL)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            return DualIdResolution.Unknown(
                "typed property channel interrupted: ${e.message ?: e.javaClass.simpleName}",
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return DualIdResolution.Unknown(
                "typed property channel threw: ${e.message ?: e.javaClass.simpleName}",
            )
        }
        if (propExec.truncated) {
            return DualIdResolution.Unknown("typed property channel truncated identity evidence")
        }
        if (!PmOutputParser.isIdentityChannelOk(
                propExec.out + "\n" + propExec.err, propExec.exit,
            )) {
            return DualIdResolution.Unknown("typed property channel reports failure")
        }
        val propertyId = PmOutputParser.parseDualPropertyId(propExec.out)
        // Unparsed output is malformed unless both streams are blank or stdout
        // holds only a negative number with a blank stderr.
        if (propertyId == null &&
            (propExec.out.isNotBlank() || propExec.err.isNotBlank()) &&
            (propExec.out.trim().toIntOrNull()?.let { it < 0 } != true ||
                    (propExec.err.isNotBlank()))) {
            // Reached for stdout such as "abc", which gives "malformed: abc", cut to 200
            // characters; stdout " -1 " with blank stderr skips this block and continues with
            // propertyId null.
            val text = (if (propExec.out.isNotBlank()) propExec.out else propExec.err).trim()
            return DualIdResolution.Unknown("typed property channel malformed: ${text.take(200)}")
        }
        val verboseIds = SamsungProfileAdapter.parseUserListVerbose(verboseExec.out)
        val dumpsysIds = SamsungProfileAdapter.parseDumpsysUser(dumpsysExec.out)
        // Plain concatenation keeps ids reported by both channels twice, so resolveDual sees every
        // entry from each channel.
        val allIds = verboseIds + dumpsysIds
        return when (val resolution = SamsungProfileAdapter.resolveDual(allIds, propertyId)) {
            is DualResolution.Confirmed -> DualIdResolution.Confirmed(resolution.userId)
            is DualResolution.Refused -> DualIdResolution.Unknown(resolution.reason)
            is DualResolution.Unknown -> {
                // Absent only when both typed channels list the same ordinary users
                // and no property id is present.
                val hasClone = allIds.any {
                    it.userType == ProfileUserType.CLONE
                }
                // A clone user that the adapter could not confirm means the dual profile may
                // exist, so it cannot be reported as absent.
                if (hasClone) {
                    DualIdResolution.Unknown("insufficient identity evidence")
                } else if (verboseIds.isEmpty() || dumpsysIds.isEmpty()) {
                    DualIdResolution.Unknown("insufficient identity evidence")
                } else if (verboseIds.any { it.userType != ProfileUserType.OTHER } ||
                    dumpsysIds.any { it.userType != ProfileUserType.OTHER }) {
                    DualIdResolution.Unknown("insufficient identity evidence")
                } else {
                    // Comparing sets ignores order and duplicates: verbose [0, 10] and dumpsys
                    // [10, 0] match, while [0, 10] against [0] gives Unknown.
                    val verboseSet = verboseIds.map { it.userId }.toSet()
                    val dumpsysSet = dumpsysIds.map { it.userId }.toSet()
                    if (verboseSet != dumpsysSet) {
                        DualIdResolution.Unknown("insufficient identity evidence")
                    } else if (propertyId != null) {
                        DualIdResolution.Unknown("insufficient identity evidence")
                    } else if (pmIds != null && !verboseSet.containsAll(pmIds)) {
                        DualIdResolution.Unknown(
                            "pm snapshot contains ids missing from typed channels",
                        )
                    } else {
                        DualIdResolution.Absent
                    }
                }
            }
        }
    }

}
