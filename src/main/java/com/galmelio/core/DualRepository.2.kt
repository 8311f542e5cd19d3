/*
 * Resolves the device's dual-profile target from three shell commands run through the gateway: the
 * verbose user list, dumpsys user and a system property. resolveDualTargetTyped is the strict
 * path: any exception, truncation, nonzero exit or unhealthy channel becomes Unknown with a
 * reason. It reports Absent only when both user channels agree and list nothing but ordinary
 * users. fetchDualTarget is the lenient path: it collapses failures into NoDual and treats the
 * property only as an optional hint. Commands run in order (user list, dumpsys, property), and an
 * early failure means later commands never run.
 */
package com.galmelio.core

import java.util.concurrent.CancellationException

class DualRepository(private val gateway: CmdGateway) {

    /**
     * Resolves the dual-profile target from the user-list, dumpsys and property channels.
     * When no dual profile is found, [pmIds] must all appear in the typed channels before absence is reported.
     */
    suspend fun resolveDualTargetTyped(pmIds: Set<Int>? = null): DualTargetResolution {
        // The user list is queried first; if it throws, dumpsys and the property are never
        // queried.
        val verbose = try {
            gateway.run("cmd user list -v")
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
            gateway.run("dumpsys user")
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
            gateway.run("getprop sys.dualapp.profile_id")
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
        val propertyParse = PmOutputParser.parseDualPropertyId(prop.out)
        val propertyId = propertyParse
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
    private suspend fun fetchVerifiedTarget(): VerifiedTarget = com.galmelio.core.fetchVerifiedTarget(gateway)

    /**
     * Each call performs a new lookup through the gateway; this class keeps no cached target.
     */
    suspend fun fetchFreshVerifiedTarget(): VerifiedTarget = fetchVerifiedTarget()

    /** Resolves the dual target from the identity channels; a failing user channel yields NoDual. */
    suspend fun fetchDualTarget(): DualTargetResult {
        // The user-list and dumpsys channels must both be healthy.
        val verbose = try {
            gateway.run("cmd user list -v")
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // Unlike the typed path, interruption is handled in the same catch: the flag is
            // restored and the result is still NoDual.
            if (e is InterruptedException) Thread.currentThread().interrupt()
            return DualTargetResult.NoDual
        }
        val dumpsys = try {
            gateway.run("dumpsys user")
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
            gateway.run("getprop sys.dualapp.profile_id")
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

}
