/*
 * Runs clone and remove commands for a package against a non-owner user profile through the
 * command gateway, once checkExplicitDualId has confirmed the id. That check requires the id to be
 * positive, to be in the current profile list and to equal the freshly fetched verified target.
 * The overloads without an id fetch that target first and pass it along as the expected value. A
 * second fetch inside the check can then refuse an id that now carries a different serial or
 * parent. Gateway exceptions, apart from cancellation, come back as a CmdResult with exit code 1.
 */
package com.galmelio.core

import java.util.concurrent.CancellationException
import kotlin.ReplaceWith

class DualRepository(private val gateway: CmdGateway) {

    /**
     * Clones [pkg] into the verified dual target, refusing when no dual profile is known.
     */
    suspend fun clone(pkg: String): CmdResult {
        // This target is fetched again inside checkExplicitDualId, and passing it as expected lets
        // continuityBreach catch the id being taken by a different profile between the two
        // fetches.
        val target = fetchVerifiedTarget()
            ?: return CmdResult(exitCode = 1, stdout = "", stderr = "no dual profile")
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
            CmdResult(exitCode = 1, stdout = "", stderr = "channel error: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    /**
     * Removes [pkg] from the verified dual target, refusing when no dual profile is known.
     */
    suspend fun remove(pkg: String): CmdResult {
        val target = fetchVerifiedTarget()
            ?: return CmdResult(exitCode = 1, stdout = "", stderr = "no dual profile")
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
            CmdResult(exitCode = 1, stdout = "", stderr = "channel error: ${e.message ?: e.javaClass.simpleName}")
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
                exitCode = 1, stdout = "",
                stderr = "refused: invalid dual profile id ($dualId), owner profile is off-limits",
            )
        }
        // The profile list and the verified target come from separate fetches. For example, id 10
        // may be listed while the verified target is 11, and it is then refused by the next check
        // with verified=11.
        val profiles = listProfiles()
        if (profiles.none { it.userId == dualId }) {
            return CmdResult(
                exitCode = 1, stdout = "",
                stderr = "refused: unknown dual profile id ($dualId), not in current snapshot",
            )
        }
        val freshFetched = fetchVerifiedTarget()
        if (freshFetched == null || freshFetched.userId != dualId) {
            // "none" is reported when no verified target could be fetched at all.
            val fid = freshFetched?.userId?.toString() ?: "none"
            return CmdResult(
                exitCode = 1, stdout = "",
                stderr = "refused: id $dualId is not the verified dual target (verified=$fid)",
            )
        }
        /* Same id — check reuse-refusal when expected is known */
        if (expected != null) {
            val breach = continuityBreach(expected, freshFetched)
            if (breach != null) {
                return CmdResult(
                    exitCode = 1, stdout = "",
                    stderr = "refused: id $dualId identity reuse suspected ($breach)",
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
        val alphaSnap = profilesSnapshot()
        if (alphaSnap is ProfilesSnapshot.ChannelError) return false
        return verifyOnProfiles(pkg, dual.userId, (alphaSnap as ProfilesSnapshot.Loaded).profiles, dual) is VerifyState.Installed
    }

    @Deprecated("Boolean verify folds NotInstalled and Unknown; use verifyState for tri-state.", ReplaceWith("verifyState(pkg, dualId)"))
    suspend fun verify(pkg: String, dualId: Int): Boolean =
        when (verifyState(pkg, dualId)) {
            is VerifyState.Installed -> true
            is VerifyState.NotInstalled -> false
            is VerifyState.Unknown -> false
        }
}
