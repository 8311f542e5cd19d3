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
        return gateway.fetchVerifiedDualId()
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

    /*
     * Resolves the device's dual-profile target from three shell commands run through the gateway: the
     * verbose user list, dumpsys user and a system property. resolveDualTargetTyped is the strict
     * path: any exception, truncation, nonzero exit or unhealthy channel becomes Unknown with a
     * reason. It reports Absent only when both user channels agree and list nothing but ordinary
     * users. fetchDualTarget is the lenient path: it collapses failures into NoDual and treats the
     * property only as an optional hint. Commands run in order (user list, dumpsys, property), and an
     * early failure means later commands never run.
     */

    /**
     * Resolves the dual-profile target from the user-list, dumpsys and property channels.
     * When no dual profile is found, [pmIds] must all appear in the typed channels before absence is reported.
     */
    suspend fun resolveDualTargetTyped(pmIds: Set<Int>? = null): DualTargetResolution {
        // The user list is queried first; if it throws, dumpsys and the property are never
        // queried.
        val verbose = try {
            gateway.run(CMD_USER_LIST_VERBOSE)
        } catch (e: InterruptedException) {
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // for callers on this thread.
            Thread.currentThread().interrupt()
            return DualTargetResolution.Unknown("typed channel interrupted: ${e.message ?: e.javaClass.simpleName}")
        } catch (e: Exception) {
            // Coroutine cancellation must propagate instead of becoming an Unknown result.
            if (e is CancellationException) throw e
            return DualTargetResolution.Unknown("typed channel threw: ${e.message ?: e.javaClass.simpleName}")
        }
        val dumpsys = try {
            gateway.run(CMD_DUMPSYS_USER)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            return DualTargetResolution.Unknown("typed channel interrupted: ${e.message ?: e.javaClass.simpleName}")
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            return DualTargetResolution.Unknown("typed channel threw: ${e.message ?: e.javaClass.simpleName}")
        }
        // Truncated output could hide a user entry, so it counts as missing evidence rather than a
        // partial answer.
        if (verbose.truncated || dumpsys.truncated)
            return DualTargetResolution.Unknown("typed channel truncated identity evidence")
        if (verbose.exit != 0 || dumpsys.exit != 0)
            return DualTargetResolution.Unknown("typed channel exit (verbose=${verbose.exit} dumpsys=${dumpsys.exit})")
        // Both exits are already zero here, so this judges the combined stdout and stderr text for
        // failure reports.
        if (!PmOutputParser.isIdentityChannelOk("${verbose.out}\n${verbose.err}", verbose.exit))
            return DualTargetResolution.Unknown("typed verbose channel reports failure")
        if (!PmOutputParser.isIdentityChannelOk("${dumpsys.out}\n${dumpsys.err}", dumpsys.exit))
            return DualTargetResolution.Unknown("typed dumpsys channel reports failure")
        val prop = try {
            gateway.run(CMD_GETPROP_DUAL)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            return DualTargetResolution.Unknown("typed property channel interrupted: ${e.message ?: e.javaClass.simpleName}")
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            return DualTargetResolution.Unknown("typed property channel threw: ${e.message ?: e.javaClass.simpleName}")
        }
        if (prop.truncated)
            return DualTargetResolution.Unknown("typed property channel truncated identity evidence")
        if (!PmOutputParser.isIdentityChannelOk("${prop.out}\n${prop.err}", prop.exit))
            return DualTargetResolution.Unknown("typed property channel reports failure")
        // The parser's result is used directly as the property id, with null meaning no usable id.
        val propertyId = PmOutputParser.parseDualPropertyId(prop.out)
        // An unparsed property is only accepted when it is empty or a bare negative number with no error text.
        if (propertyId == null &&
            !(prop.out.isBlank() && prop.err.isBlank()) &&
            !(prop.err.isBlank() && (prop.out.trim().toIntOrNull()?.let { it < 0 } == true))
        )
            // For example, stdout "abc" with empty stderr is rejected, quoting "abc", while stdout
            // "-1" with empty stderr passes with a null id. The quoted text falls back to stderr
            // when stdout is blank and is cut to 200 characters.
            return DualTargetResolution.Unknown("typed property channel malformed: ${(prop.out.ifBlank { prop.err }.trim()).take(200)}")
        val verboseUsers = SamsungProfileAdapter.parseUserListVerbose(verbose.out)
        val dumpsysUsers = SamsungProfileAdapter.parseDumpsysUser(dumpsys.out)
        // Lists are concatenated, not deduplicated, so a user reported by both channels appears
        // twice.
        val users = verboseUsers + dumpsysUsers
        return when (val resolution = SamsungProfileAdapter.resolveDual(users, propertyId)) {
            is DualResolution.Confirmed -> {
                // A confirmed id still needs a full verified target. Without one the result is
                // SerialUnavailable, or Unknown if no parent id was found.
                val verified = SamsungProfileAdapter.resolveDualTarget(users, propertyId)
                if (verified != null) DualTargetResolution.Confirmed(verified)
                else DualTargetResolution.SerialUnavailable(resolution.userId, resolution.parentId ?: return DualTargetResolution.Unknown("confirmed id without parent evidence"))
            }
            is DualResolution.Refused -> DualTargetResolution.Unknown(resolution.reason)
            is DualResolution.Unknown -> {
                // Absence is only trusted when the evidence is unambiguous: any clone entry makes
                // it Unknown.
                if (users.any { it.userType == ProfileUserType.CLONE }) return DualTargetResolution.Unknown("insufficient identity evidence")
                if (verboseUsers.isEmpty() || dumpsysUsers.isEmpty()) return DualTargetResolution.Unknown("insufficient identity evidence")
                if (verboseUsers.any { it.userType != ProfileUserType.OTHER } || dumpsysUsers.any { it.userType != ProfileUserType.OTHER })
                    return DualTargetResolution.Unknown("insufficient identity evidence")
                val verboseIds = verboseUsers.map { it.userId }.toSet()
                val dumpsysIds = dumpsysUsers.map { it.userId }.toSet()
                // For example, verbose ids {0, 10} against dumpsys ids {0} disagree, so absence
                // cannot be confirmed.
                if (verboseIds != dumpsysIds) return DualTargetResolution.Unknown("insufficient identity evidence")
                // A property id that did not lead to a resolution contradicts absence.
                if (propertyId != null) return DualTargetResolution.Unknown("insufficient identity evidence")
                // For example, pmIds {0, 150} with typed ids {0} gives Unknown; a null pmIds skips
                // this check.
                if (pmIds != null && !verboseIds.containsAll(pmIds)) return DualTargetResolution.Unknown("pm snapshot contains ids missing from typed channels")
                DualTargetResolution.Absent
            }
        }
    }

    /** Delegates to the shared verified-identity lookup. */
    private suspend fun fetchVerifiedTarget(): VerifiedTarget? = gateway.fetchVerifiedTarget()

    /**
     * Each call performs a new lookup through the gateway; this class keeps no cached target.
     */
    suspend fun fetchFreshVerifiedTarget(): VerifiedTarget? = fetchVerifiedTarget()

    /** Resolves the dual target from the identity channels; a failing user channel yields NoDual. */
    suspend fun fetchDualTarget(): DualTargetResult {
        // The user-list and dumpsys channels must both be healthy.
        val verbose = try {
            gateway.run(CMD_USER_LIST_VERBOSE)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // Unlike the typed path, interruption is handled in the same catch: the flag is
            // restored and the result is still NoDual.
            if (e is InterruptedException) Thread.currentThread().interrupt()
            return DualTargetResult.NoDual
        }
        val dumpsys = try {
            gateway.run(CMD_DUMPSYS_USER)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            if (e is InterruptedException) Thread.currentThread().interrupt()
            return DualTargetResult.NoDual
        }
        if (verbose.truncated || dumpsys.truncated)
            return DualTargetResult.NoDual
        if (verbose.exit != 0 || dumpsys.exit != 0)
            return DualTargetResult.NoDual
        if (!PmOutputParser.isIdentityChannelOk("${verbose.out}\n${verbose.err}", verbose.exit))
            return DualTargetResult.NoDual
        if (!PmOutputParser.isIdentityChannelOk("${dumpsys.out}\n${dumpsys.err}", dumpsys.exit))
            return DualTargetResult.NoDual

        // The property channel is optional: a failed or unhealthy run leaves the id hint null,
        // only truncated output rejects.
        val proof = try {
            gateway.run(CMD_GETPROP_DUAL)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            if (e is InterruptedException) Thread.currentThread().interrupt()
            // A property command that throws leaves the proof null, so resolution continues
            // without a hint.
            null
        }
        // A truncated property value is rejected, because a cut-off id could point at the wrong
        // user.
        if (proof != null && proof.truncated) return DualTargetResult.NoDual
        // When the property output is unhealthy, it is ignored and the hint is left null instead
        // of rejecting the whole lookup.
        val propertyId = if (proof != null && PmOutputParser.isIdentityChannelOk("${proof.out}\n${proof.err}", proof.exit))
            PmOutputParser.parseDualPropertyId(proof.out)
        else null

        val resolved = PmOutputParser.resolveDualUserIdVerified(verbose.out, dumpsys.out, propertyId)
        // A negative id from the verified resolver means no dual user was found.
        if (resolved < 0) return DualTargetResult.NoDual

        // The dual user exists, but its full target could not be verified, so the result is
        // SerialUnavailable rather than NoDual.
        val verified = PmOutputParser.resolveDualTargetVerified(verbose.out, dumpsys.out, propertyId)
            ?: return DualTargetResult.SerialUnavailable
        return DualTargetResult.Confirmed(verified)
    }

    /*
     * Runs clone and remove commands for a package against a non-owner user profile through the
     * command gateway, once checkExplicitDualId has confirmed the id. That check requires the id to be
     * positive, to be in the current profile list and to equal the freshly fetched verified target.
     * The overloads without an id fetch that target first and pass it along as the expected value. A
     * second fetch inside the check can then refuse an id that now carries a different serial or
     * parent. Gateway exceptions, apart from cancellation, come back as a CmdResult with exit code 1.
     */

    /**
     * Clones [pkg] into the verified dual target, refusing when no dual profile is known.
     */
    suspend fun clone(pkg: String): CmdResult {
        // This target is fetched again inside checkExplicitDualId, and passing it as expected lets
        // continuityBreach catch the id being taken by a different profile between the two
        // fetches.
        val target = fetchVerifiedTarget()
            ?: return CmdResult(exit = 1, out = "", err = "no dual profile")
        return clone(pkg, target.userId, target)
    }

    /**
     * @param dualId must be an explicit non-owner user id. Owner (0) is rejected.
     */
    suspend fun clone(pkg: String, dualId: Int): CmdResult {
        // Passing null as expected limits the checks to the id, so an id that matches the current
        // verified target is accepted without any serial or parent comparison.
        return clone(pkg, dualId, null)
    }

    /**
     * @param pkg package name to clone into the dual profile
     * @param dualId explicit non-owner dual profile id (rejected if <=0 or not a known profile)
     */
    private suspend fun clone(pkg: String, dualId: Int, expected: VerifiedTarget?): CmdResult {
        // A non-null result is a refusal and is returned as is, so the gateway runs only for an id
        // that passed every check.
        checkExplicitDualId(dualId, expected)?.let { return it }
        val cmd = PmOutputParser.buildInstallExisting(pkg, dualId)
        // CancellationException is rethrown so coroutine cancellation still propagates. Any other
        // exception becomes exit code 1 with its message, or with its class name when the message
        // is null.
        return try { gateway.run(cmd) }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) {
            CmdResult(exit = 1, out = "", err = "channel error: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    /**
     * Removes [pkg] from the verified dual target, refusing when no dual profile is known.
     */
    suspend fun remove(pkg: String): CmdResult {
        val target = fetchVerifiedTarget()
            ?: return CmdResult(exit = 1, out = "", err = "no dual profile")
        return remove(pkg, target.userId, target)
    }

    /**
     * @param dualId must be an explicit non-owner user id. Owner (0) is rejected.
     */
    suspend fun remove(pkg: String, dualId: Int): CmdResult {
        return remove(pkg, dualId, null)
    }

    /**
     * @param pkg package name to remove
     * @param dualId explicit non-owner dual profile id (rejected if <=0 or not a known profile)
     */
    private suspend fun remove(pkg: String, dualId: Int, expected: VerifiedTarget?): CmdResult {
        // Refusals short-circuit the same way as in clone, before any uninstall command is built.
        checkExplicitDualId(dualId, expected)?.let { return it }
        val cmd = PmOutputParser.buildUninstall(pkg, dualId)
        return try { gateway.run(cmd) }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) {
            CmdResult(exit = 1, out = "", err = "channel error: ${e.message ?: e.javaClass.simpleName}")
        }
    }


    /**
     * Compare the continuity of an [expected] target against a [fresh] one.
     *
     * Returns a description of the first broken field, or null if the target
     * is continuous.
     *
     * Rules:
     *  - serial known at expected AND unknown at fresh → broken ("continuity lost")
     *  - serial known at expected AND known at fresh AND different → broken ("serial changed")
     *  - parent known at expected AND known at fresh AND different → broken ("parent changed")
     *  - everything else → continuous
     */
    private fun continuityBreach(expected: VerifiedTarget, fresh: VerifiedTarget): String? {
        val e = expected.serial
        val f = fresh.serial
        // An unknown expected serial can never break continuity. A known expected serial with a
        // missing fresh serial breaks it even when nothing else changed.
        if (e != null && f == null) return "continuity lost: serial known expected=$e but fresh missing"
        if (e != null && f != null && e != f) return "serial changed expected=$e fresh=$f"

        val ep = expected.parentId
        val fp = fresh.parentId
        // Unlike the serial, the parent is compared only when both sides know it, so a parent that
        // disappears or first appears is tolerated.
        if (ep != null && fp != null && ep != fp) return "parent changed expected=$ep fresh=$fp"

        return null
    }

    /**
     * Accept dualId only if it (a) is positive, (b) is in the current profile list and
     * (c) matches the verified dual target.
     * Optional expected is used only for reuse-refusal:
     * if the fresh target keeps the same id but continuity fields changed, refuse.
     */
    private suspend fun checkExplicitDualId(dualId: Int, expected: VerifiedTarget? = null): CmdResult? {
        // An id of zero or below is refused before any profile query, with the owner message used
        // for both cases.
        if (dualId <= 0) {
            return CmdResult(
                exit = 1, out = "",
                err = "refused: invalid dual profile id ($dualId), owner profile is off-limits",
            )
        }
        // The profile list and the verified target come from separate fetches. For example, id 10
        // may be listed while the verified target is 11, and it is then refused by the next check
        // with verified=11.
        val profiles = listProfiles()
        if (profiles.none { it.userId == dualId }) {
            return CmdResult(
                exit = 1, out = "",
                err = "refused: unknown dual profile id ($dualId), not in current snapshot",
            )
        }
        val freshFetched = fetchVerifiedTarget()
        if (freshFetched == null || freshFetched.userId != dualId) {
            // "none" is reported when no verified target could be fetched at all.
            val fid = freshFetched?.userId?.toString() ?: "none"
            return CmdResult(
                exit = 1, out = "",
                err = "refused: id $dualId is not the verified dual target (verified=$fid)",
            )
        }
        /* Same id — check reuse-refusal when expected is known */
        if (expected != null) {
            val breach = continuityBreach(expected, freshFetched)
            if (breach != null) {
                return CmdResult(
                    exit = 1, out = "",
                    err = "refused: id $dualId identity reuse suspected ($breach)",
                )
            }
        }
        return null
    }

    /**
     * Returns false when the target or the profile snapshot cannot be obtained, so false does not
     * tell a missing install apart from a failed query. Only an Installed state yields true.
     */
    suspend fun verify(pkg: String): Boolean {
        val dual = fetchVerifiedTarget() ?: return false
        val snap = profilesSnapshot()
        if (snap is ProfilesSnapshot.ChannelError) return false
        return verifyOnProfiles(pkg, dual.userId, (snap as ProfilesSnapshot.Loaded).profiles, dual) is VerifyState.Installed
    }

    @Deprecated("Boolean verify folds NotInstalled and Unknown; use verifyState for tri-state.", ReplaceWith("verifyState(pkg, dualId)"))
    suspend fun verify(pkg: String, dualId: Int): Boolean =
        when (verifyState(pkg, dualId)) {
            is VerifyState.Installed -> true
            is VerifyState.NotInstalled -> false
            is VerifyState.Unknown -> false
        }

    /*
     * Checks whether a package is present for a second user profile, lists packages there, and
     * installs an existing package into it, all through a command gateway. Each public method starts
     * from a profile snapshot, and a channel error there becomes an unknown or null result rather than
     * a definite answer. cloneVerified fetches a verified target, checks that it has not drifted
     * before writing, and runs an install-existing command. After the command it fetches the target
     * again and probes the package list, so the command's receipt alone never decides success.
     */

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
        val preWriteTarget = fetchVerifiedTarget()
        // Compares the first fetch with this pre-write fetch; any non-null drift detail stops here
        // before a command is sent.
        val drift = checkTargetDrift(target, preWriteTarget)
        if (drift != null) return CloneOutcome.VerifyUnknown(uid, drift)

        // The trimmed name is used both in the command and in every later list probe.
        val trimmed = pkg.trim()
        val cmd = try {
            PmOutputParser.buildInstallExisting(trimmed, uid)
        } catch (e: IllegalArgumentException) {
            return CloneOutcome.InvalidPackage(trimmed)
        }
        val exec = try { gateway.run(cmd) } catch (e: CancellationException) {
            // 协程取消必须原样抛出，不能当作通道错误
            throw e
        } catch (e: Exception) {
            // When the exception has no message, its simple class name is used.
            return CloneOutcome.ChannelError("channel error: ${e.message ?: e.javaClass.simpleName}")
        }

        // 写命令发出后回执不可信：重新确认 target 后用列表探测判定结果
        if (isUnknownAfterSend(exec)) {
            val transportLost = exec.transportUnknown
            // Both text checks count only when the run neither timed out nor lost transport.
            val slow = !exec.timedOut && !transportLost && isServiceTimeoutText(exec.err)
            val postSpawnTransport = !exec.timedOut && !transportLost && isPostSpawnTransportText(exec.err)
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
                        exec.err
                    )
                    CloneOutcome.VerifyUnknown(uid, detail)
                }
                is VerifyState.Unknown -> {
                    val detail = writeTimeoutDetail(
                        finalResult.detail,
                        slow,
                        transportLost,
                        postSpawnTransport,
                        exec.err
                    )
                    CloneOutcome.VerifyUnknown(uid, detail)
                }
            }
        }
        // Success is judged on stdout and stderr joined by a newline, together with the exit code.
        if (!PmOutputParser.isSuccess(exec.out + "\n" + exec.err, exec.exit)) {
            // 只回真实 stderr，为空时退回 stdout
            val diag = exec.err.ifEmpty { exec.out.ifEmpty { "clone failed" } }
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

    /*
     * Installs an already-present package into one caller-chosen dual user, and writes only after
     * several independent checks agree on that user's id and serial. A profiles snapshot, an identity
     * resolution and a fresh target fetch are read in that order; any disagreement returns a
     * structured outcome before the command runs. After the command, the target is fetched again and a
     * list probe decides the reported result. If the command's own result cannot be trusted, the probe
     * still decides, but a missing package then yields VerifyUnknown rather than VerifyFailed.
     */
    /**
     * Install the existing [pkg] into the user [expectedDualId]. The target is rechecked after the
     * profile snapshot and identity resolution, must match [expectedSerial] before the mutating
     * `pm install-existing`, and is rechecked again after the write. Never creates a missing profile.
     */
    suspend fun cloneVerifiedExpected(
        pkg: String,
        expectedDualId: Int,
        expectedSerial: Int?,
    ): CloneOutcome {
        // ── profiles snapshot ──
        val snap = profilesSnapshot()
        if (snap is ProfilesSnapshot.ChannelError) return CloneOutcome.ChannelError(snap.detail)
        // The cast assumes Loaded is the only other snapshot variant; any other subtype would
        // throw ClassCastException here.
        val profs = (snap as ProfilesSnapshot.Loaded).profiles

        // No expected dual (none confirmed) ⇒ NoDual; we never target "the" dual.
        if (expectedDualId < 0) return CloneOutcome.NoDual

        // ── resolve the dual id from the snapshot's user ids; it must equal the expected id ──
        val verifiedDual = resolveDualUserIdTyped(profs.map { it.userId }.toSet())
        // Absent and Unknown both return from inside the when, so expectedResolved is always the
        // Confirmed variant.
        val expectedResolved = when (verifiedDual) {
            is DualIdResolution.Absent -> return CloneOutcome.NoDual
            is DualIdResolution.Unknown -> {
                // Identity could not be resolved: report it as a channel error.
                val why = verifiedDual.detail.takeIf { it.isNotBlank() }?.let { ": $it" }.orEmpty()
                // An empty or blank detail gives just "verified dual id unknown"; a detail of "x"
                // gives "verified dual id unknown: x".
                return CloneOutcome.ChannelError("verified dual id unknown$why")
            }
            is DualIdResolution.Confirmed -> verifiedDual
        }

        // The confirmed dual must be the caller's expected id; otherwise ⇒ structured mismatch,
        // NO pm mutation.
        if (expectedResolved.userId != expectedDualId) {
            // The actual serial is passed as null because no target has been fetched yet at this
            // point.
            return CloneOutcome.TargetMismatch(
                expectedDualId,
                expectedResolved.userId,
                expectedSerial,
                null,
            )
        }
        // The verified id must also still be present in the profile snapshot fetched above.
        val verifiedInProfiles = expectedDualId in profs.mapTo(HashSet()) { it.userId }
        // Identity resolution and the snapshot are read separately, so this cross-check catches
        // the two reads disagreeing.
        if (!verifiedInProfiles) {
            return CloneOutcome.ChannelError(
                "snapshot/identity mismatch: verified id $expectedDualId absent from profiles snapshot",
            )
        }

        // ── target re-check immediately before the mutation ──
        val t = fetchDualTarget()
        // A non-Confirmed result passes this test, but it then has a null actualSerial and is
        // rejected by the serial check below.
        if (t is DualTargetResult.Confirmed && t.target.userId != expectedDualId) {
            return CloneOutcome.TargetMismatch(
                expectedDualId,
                t.target.userId,
                expectedSerial,
                t.target.serial,
            )
        }
        // The fresh target must prove the expected serial too; an unconfirmed target or a missing
        // expected serial also blocks the write.
        val actualSerial = (t as? DualTargetResult.Confirmed)?.target?.serial
        // With expectedSerial 7 and a confirmed serial 8, or no confirmed target at all, this
        // returns a mismatch that repeats the expected id on both sides.
        if (expectedSerial == null || actualSerial != expectedSerial) {
            return CloneOutcome.TargetMismatch(
                expectedDualId,
                expectedDualId,
                expectedSerial,
                actualSerial,
            )
        }

        // The trimmed name feeds both the command and the later verification probe, so both refer
        // to the same package.
        val pkgT = pkg.trim()
        val cmd = try {
            PmOutputParser.buildInstallExisting(pkgT, expectedDualId)
        } catch (_: IllegalArgumentException) {
            // The builder signals a rejected name with IllegalArgumentException, so nothing is
            // sent to the gateway.
            return CloneOutcome.InvalidPackage(pkgT)
        }
        val res = try {
            gateway.run(cmd)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that coroutine cancellation propagates instead of
            // turning into a ChannelError.
            throw e
        } catch (e: InterruptedException) {
            // The interrupt flag is restored before returning, so callers further up can still see
            // the interruption.
            Thread.currentThread().interrupt()
            return CloneOutcome.ChannelError("channel error: ${e.message ?: e.javaClass.simpleName}")
        } catch (e: Exception) {
            return CloneOutcome.ChannelError("channel error: ${e.message ?: e.javaClass.simpleName}")
        }

        // The command may have taken effect on the device, so its output cannot decide the result;
        // a fresh probe decides instead.
        if (isUnknownAfterSend(res)) {
            // Capture the transport-loss signal from the typed field. A timeout or a lost
            // transport blocks inference from the error text.
            val transportLost = res.transportUnknown
            // Error text is inferred only when neither the timeout flag nor the transport-loss
            // flag is already set.
            val byText = !res.timedOut && !transportLost && isServiceTimeoutText(res.err)
            val postSpawnByText = !res.timedOut && !transportLost &&
                isPostSpawnTransportText(res.err)

            // Identity guard on the failure path too: if the target drifted across the write,
            // do not infer success for a different target ⇒ structured VerifyUnknown.
            val failTarget = VerifiedTarget(expectedDualId, expectedSerial, null)
            // The drift check runs before the probe, so a package found on a drifted target is
            // never reported as Success.
            val failDrift = checkTargetDrift(failTarget, fetchVerifiedTarget())
            if (failDrift != null) {
                return CloneOutcome.VerifyUnknown(expectedDualId, failDrift)
            }
            // The probe can still prove installation even though the command's own outcome is
            // unknown.
            return when (val v = verifyListProbe(pkgT, expectedDualId)) {
                is VerifyState.Installed -> CloneOutcome.Success(expectedDualId)
                is VerifyState.NotInstalled -> CloneOutcome.VerifyUnknown(
                    expectedDualId,
                    writeTimeoutReverseDetail(
                        "absent",
                        "clone",
                        byText,
                        transportLost,
                        postSpawnByText,
                        res.err,
                    ),
                )
                is VerifyState.Unknown -> CloneOutcome.VerifyUnknown(
                    expectedDualId,
                    writeTimeoutDetail(v.detail, byText, transportLost, postSpawnByText, res.err),
                )
            }
        }
        // Stdout and stderr are joined, so a success marker in either stream counts together with
        // the exit code.
        if (!PmOutputParser.isSuccess(res.out + "\n" + res.err, res.exit)) {
            // If both streams are empty, the message falls back to "clone failed".
            return CloneOutcome.InstallFailed(res.err.ifEmpty { res.out.ifEmpty { "clone failed" } })
        }

        // ── target re-check AFTER the mutation, BEFORE installed-probe verification ──
        // If the target changed across the write, do NOT report Success for a different target.
        val expected = VerifiedTarget(expectedDualId, expectedSerial, null)
        // The write has already happened at this point, so drift is reported as VerifyUnknown
        // rather than as a failure.
        val drift = checkTargetDrift(expected, fetchVerifiedTarget())
        if (drift != null) {
            return CloneOutcome.VerifyUnknown(expectedDualId, drift)
        }

        // On this path the command reported success, so a package that is still absent counts as a
        // definite VerifyFailed.
        return when (val v = verifyListProbe(pkgT, expectedDualId)) {
            is VerifyState.Installed -> CloneOutcome.Success(expectedDualId)
            is VerifyState.NotInstalled -> CloneOutcome.VerifyFailed(expectedDualId)
            is VerifyState.Unknown -> CloneOutcome.VerifyUnknown(expectedDualId, v.detail)
        }
    }

    /*
     * Removes a package for one verified target user through a command gateway, and guards against
     * that target changing identity between being read and being written. removeVerified first loads a
     * profile snapshot and the verified target. It re-reads the target and compares the two with
     * checkTargetDrift, then builds and runs the uninstall command. Before trusting any verify list,
     * it re-reads the target once more. Every exit is a RemoveOutcome, and gateway exceptions other
     * than cancellation become ChannelError.
     */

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
            val postSpawnByText =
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
                        postSpawnByText,
                        res.err,
                    )
                    RemoveOutcome.VerifyUnknown(before.userId, detail)
                }
                is VerifyState.Unknown -> {
                    val outcomeDetail = writeTimeoutDetail(
                        st.detail,
                        writeTimeoutClassified,
                        transportLostHere,
                        postSpawnByText,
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

    /*
     * Removes a package from the dual user profile, and only after checking several times that the
     * profile being targeted is still the expected one. removeVerifiedExpected works in a fixed order.
     * It loads one profiles snapshot, resolves the current dual id and compares it with the expected
     * id, then builds the uninstall command. Before sending that command it checks isStillValid,
     * re-fetches the target and compares serials, then checks isStillValid again. After the send it
     * reconciles the result through a drift check and a list probe. verifyOnProfiles chains a similar
     * identity check in front of the same list probe.
     */

    suspend fun removeVerifiedExpected(
        pkg: String,
        expectedDualId: Int,
        expectedSerial: Int?,
        isStillValid: () -> Boolean
    ): RemoveOutcome {
        // Load fresh profiles snapshot once and validate before any privileged writes.
        val freshProfiles = when (val snap = profilesSnapshot()) {
            is ProfilesSnapshot.ChannelError ->
                return RemoveOutcome.ChannelError(snap.detail)
            is ProfilesSnapshot.Loaded -> snap.profiles
        }
        // This check comes after the snapshot load, so a channel error wins over NoDual even when
        // the expected id is, say, -1.
        if (expectedDualId < 0) return RemoveOutcome.NoDual
        // An Unknown resolution becomes a ChannelError, and its detail is appended after ": " only
        // when the detail is not blank.
        val currentDualId = when (val r = resolveDualUserIdTyped(freshProfiles.map { it.userId }.toSet())) {
            is DualIdResolution.Confirmed -> r.userId
            is DualIdResolution.Absent -> return RemoveOutcome.NoDual
            is DualIdResolution.Unknown ->
                return RemoveOutcome.ChannelError("verified dual id unknown" + if (r.detail.isBlank()) "" else ": " + r.detail)
        }
        if (currentDualId != expectedDualId) return RemoveOutcome.TargetMoved(expectedDualId, currentDualId)
        if (freshProfiles.none { it.userId == expectedDualId }) return RemoveOutcome.ChannelError(
            "snapshot/identity mismatch: verified id $expectedDualId absent from profiles snapshot"
        )
        val pkgTrimmed = pkg.trim()
        // A builder that rejects the trimmed name with IllegalArgumentException yields
        // InvalidPackage, and nothing has been sent at this point.
        val cmd = try { PmOutputParser.buildUninstall(pkgTrimmed, expectedDualId) } catch (e: IllegalArgumentException) {
            return RemoveOutcome.InvalidPackage(pkgTrimmed)
        }
        if (!isStillValid()) return RemoveOutcome.Cancelled

        // Re-prove fresh target fingerprint just-in-time before issuing removal.
        val freshTarget = when (val tr = fetchDualTarget()) {
            is DualTargetResult.Confirmed -> tr.target
            else -> null
        }
        // An unconfirmed fetch leaves freshTarget null, so it cannot report a move here. It then
        // fails the serial comparison below and ends in SerialMismatch.
        if (freshTarget != null && freshTarget.userId != expectedDualId) {
            return RemoveOutcome.TargetMoved(expectedDualId, freshTarget.userId)
        }
        // A missing expected serial is always treated as a mismatch.
        if (expectedSerial == null || expectedSerial != freshTarget?.serial) return RemoveOutcome.SerialMismatch(expectedSerial, freshTarget?.serial)
        if (!isStillValid()) return RemoveOutcome.Cancelled
        // A thrown exception leaves it unknown whether the command took effect, so it is reported
        // as VerifyUnknown rather than RemoveFailed.
        val res = try { gateway.run(cmd) } catch (e: Exception) {
            // Rethrowing keeps coroutine cancellation propagating instead of turning it into an
            // outcome.
            if (e is CancellationException) throw e
            return RemoveOutcome.VerifyUnknown(expectedDualId, e.message ?: e.javaClass.simpleName)
        }
        val isUnknown = isUnknownAfterSend(res)

        if (isUnknown) {
            // The two text-based hints are only computed when neither the timedOut flag nor the
            // transportUnknown flag is already set.
            val byText = !res.timedOut && !res.transportUnknown && isServiceTimeoutText(res.err)
            val postSpawnByText = !res.timedOut && !res.transportUnknown && isPostSpawnTransportText(res.err)
            // Reconcile via a fresh verified target and a list probe.
            val originTarget = VerifiedTarget(expectedDualId, expectedSerial, null)
            val freshCheck = fetchVerifiedTarget()
            val drift = checkTargetDrift(originTarget, freshCheck)
            // When drift is detected, the list probe is skipped, because it might be reading a
            // different profile.
            if (drift != null) return RemoveOutcome.VerifyUnknown(expectedDualId, drift)
            // The write's effect is uncertain, so a package that is still present yields
            // VerifyUnknown instead of StillInstalled, while an absent package counts as success.
            return when (val state = verifyListProbe(pkgTrimmed, expectedDualId)) {
                is VerifyState.Installed -> RemoveOutcome.VerifyUnknown(expectedDualId,
                    writeTimeoutReverseDetail("present", "remove", byText, res.transportUnknown, postSpawnByText, res.err))
                is VerifyState.NotInstalled  -> RemoveOutcome.Success(expectedDualId)
                is VerifyState.Unknown       -> RemoveOutcome.VerifyUnknown(expectedDualId,
                    writeTimeoutDetail(state.detail, byText, res.transportUnknown, postSpawnByText, res.err))
            }
        }

        if (!PmOutputParser.isSuccess(res.out + "\n" + res.err, res.exit)) {
            // The message falls back from err to out, and then to "remove failed" when both are
            // empty.
            return RemoveOutcome.RemoveFailed(res.err.ifEmpty { res.out.ifEmpty { "remove failed" } })
        }
        // Confirm removal
        val originTarget = VerifiedTarget(expectedDualId, expectedSerial, null)
        val freshCheck = fetchVerifiedTarget()
        val drift = checkTargetDrift(originTarget, freshCheck)
        if (drift != null) return RemoveOutcome.VerifyUnknown(expectedDualId, drift)
        // A reported success is only trusted once the probe confirms the package is gone, and
        // Installed maps to StillInstalled.
        return when (val state = verifyListProbe(pkgTrimmed, expectedDualId)) {
            is VerifyState.Installed -> RemoveOutcome.StillInstalled(expectedDualId)
            is VerifyState.NotInstalled  -> RemoveOutcome.Success(expectedDualId)
            is VerifyState.Unknown       -> RemoveOutcome.VerifyUnknown(expectedDualId, state.detail)
        }
    }

    /** Verification chain: dualId safety → fetchVerifiedTarget (fresh target identity) →
     *  optional continuity (expected) → verifyListProbe. */
    private suspend fun verifyOnProfiles(
        pkg: String,
        dualId: Int,
        profiles: List<DualProfile>,
        expected: VerifiedTarget? = null
    ): VerifyState {
        // (1) dualId safety: dual id must be > 0 and present in the fresh user list.
        if (!(dualId > 0 && profiles.any { it.userId == dualId })) {
            // Ids of 0 or below are refused even if a profile with that id exists.
            return VerifyState.Unknown("refused: unknown dual profile id ($dualId)")
        }
        // (2) Current target identity must match dualId.
        val freshTarget = fetchVerifiedTarget()
        // A missing verified target is refused in the same way as a different one and is reported
        // as "verified=none".
        if (freshTarget == null || freshTarget.userId != dualId) {
            val actual = freshTarget?.userId?.toString() ?: "none"
            return VerifyState.Unknown("refused: id $dualId is not the verified dual target (verified=$actual)")
        }
        if (expected != null) {
            // The continuity check runs only when the caller supplies an expected target.
            val continuityErr = continuityBreach(expected, freshTarget)
            if (continuityErr != null)
                return VerifyState.Unknown("refused: id $dualId identity reuse suspected ($continuityErr)")
        }
        return verifyListProbe(pkg, dualId)
    }

    /*
     * Answers two questions about the dual profile: whether one package is installed, and which
     * packages are installed. Both paths build a list command for the profile's userId and run it
     * through the gateway. The output goes through the trusted parser, and the private mappers turn
     * that result into a verdict or a list. Before running any command, the listing path requires the
     * id to be in the profile snapshot and re-checks a freshly fetched target against the expected
     * one. Channel failures become Unknown or null rather than an empty answer, while cancellation is
     * always rethrown.
     */

    /**
     * Checks whether one package is installed for [dualId]. A failed listing is retried,
     * up to 3 attempts with 1500 ms pauses; channel errors give Unknown.
     */
    private suspend fun verifyListProbe(pkg: String, dualId: Int): VerifyState {
        // The trimmed name is the one that is validated and later searched for in the list.
        val clean = pkg.trim()
        // The escaped value is discarded; the call only rejects a bad name with Unknown before any
        // command runs.
        try { ShellEscaper.escapePackage(clean) } catch (e: IllegalArgumentException) {
            return VerifyState.Unknown(e.message ?: "invalid package")
        }
        val listCmd = try { PmOutputParser.buildListPackages(dualId) } catch (e: IllegalArgumentException) {
            return VerifyState.Unknown(e.message ?: "invalid userId")
        }
        suspend fun probe(): VerifyState {
            val result = try {
                // i counts runs made, so with exits 1, 1, 1 the command runs three times with two
                // 1500 ms pauses, and the third failing result still flows on to parsing.
                var result = gateway.run(listCmd); var i = 1
                while (result.exit != 0 && i < VERIFY_MAX_ATTEMPTS) { delayFn(VERIFY_RETRY_DELAY_MS); result = gateway.run(listCmd); i++ }
                result
            } catch (e: CancellationException) { throw e }
            catch (e: InterruptedException) { Thread.currentThread().interrupt(); return VerifyState.Unknown("channel error: ${e.message ?: e.javaClass.simpleName}") }
            catch (e: Exception) { return VerifyState.Unknown("channel error: ${e.message ?: e.javaClass.simpleName}") }
            // Whether a nonzero exit is trusted is left to the parser, and toVerify then maps
            // TrustedEmpty to NotInstalled and Unknown to Unknown with its detail.
            return toVerify(PmOutputParser.parsePackagesTrusted(result), clean)
        }
        return probe()
    }

    /**
     * Lists the packages installed for [dualId]. Returns null when the result is Unknown or
     * the target fails the userId+serial binding check, so the caller never sees a stale
     * or silently empty list.
     */
    private suspend fun listOnProfiles(dualId: Int, profiles: List<DualProfile>, expected: VerifiedTarget? = null): List<String>? {
        // A SerialBreach carries the fresh target and a reason, but this wrapper drops both and
        // reports it the same way as Unknown.
        return when (val r = listOnProfilesResult(dualId, profiles, expected)) {
            is ListClonedResult.Ok -> r.packages
            is ListClonedResult.SerialBreach -> null
            ListClonedResult.Unknown -> null
        }
    }

    private suspend fun listOnProfilesResult(dualId: Int, profiles: List<DualProfile>, expected: VerifiedTarget? = null): ListClonedResult {
        // Guard: dualId must be positive and present in profiles snapshot.
        if (dualId <= 0 || profiles.none { it.userId == dualId }) {
            return ListClonedResult.Unknown
        }
        // userId+serial binding pre-check: fetch VerifiedTarget fresh and verify it against expected.
        if (expected != null && expected.userId != dualId) return ListClonedResult.Unknown
        // Fetched on every call, so a target that changed since the caller's snapshot is caught
        // here.
        val fresh = fetchVerifiedTarget()
            ?: return ListClonedResult.Unknown
        // The fresh target must match dualId even when no expected target was given; otherwise the
        // call gives Unknown.
        if (fresh.userId != dualId) return ListClonedResult.Unknown
        if (expected != null) {
            val reason = continuityBreach(expected, fresh)
            // Only a continuity breach yields SerialBreach; every other binding check above gives
            // plain Unknown.
            if (reason != null) return ListClonedResult.SerialBreach(fresh, reason)
        }
        // Listing runs only after every check passes, and a null from listProbe becomes Unknown.
        val result = listProbe(dualId) ?: return ListClonedResult.Unknown
        return ListClonedResult.Ok(result)
    }

    /** Lists the packages for [dualId] once; null on an invalid userId, a channel error or an untrusted answer. */
    private suspend fun listProbe(dualId: Int): List<String>? {
        // Unlike verifyListProbe, this makes a single attempt and does not retry on a nonzero
        // exit.
        val listCmd = try { PmOutputParser.buildListPackages(dualId) } catch (e: IllegalArgumentException) {
            return null
        }
        val result = try {
            gateway.run(listCmd)
        } catch (e: CancellationException) { throw e }
        catch (e: InterruptedException) { Thread.currentThread().interrupt(); return null }
        catch (e: Exception) { return null }  // channel error -> Unknown, never a lie
        // TrustedEmpty maps to an empty list, so an empty result is a trusted empty answer,
        // distinct from null.
        return toPackageList(PmOutputParser.parsePackagesTrusted(result))
    }

    /**
     * Tri-state mapping of a TrustedList for single-presence verdicts:
     * trusted absence -> NotInstalled, trusted presence -> Installed, never-trusted -> Unknown(detail).
     */
    private fun toVerify(trusted: TrustedList, clean: String): VerifyState = when (trusted) {
        is TrustedList.TrustedFull -> if (clean in trusted.packages) VerifyState.Installed else VerifyState.NotInstalled
        is TrustedList.TrustedEmpty -> VerifyState.NotInstalled
        is TrustedList.Unknown -> VerifyState.Unknown(trusted.detail)
    }

    /**
     * Map a TrustedList to a package list. TrustedEmpty gives an empty list; Unknown -> null.
     */
    private fun toPackageList(trusted: TrustedList): List<String>? = when (trusted) {
        is TrustedList.TrustedFull -> trusted.packages
        is TrustedList.TrustedEmpty -> emptyList()
        is TrustedList.Unknown -> null
    }

    /** True iff no profile in the snapshot has the given id. */
    private fun missingFromSnapshot(profiles: List<DualProfile>, id: Int): Boolean =
        profiles.none { it.userId == id }
}
