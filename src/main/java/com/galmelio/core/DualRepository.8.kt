/*
 * Answers two questions about the dual profile: whether one package is installed, and which
 * packages are installed. Both paths build a list command for the profile's userId and run it
 * through the gateway. The output goes through the trusted parser, and the private mappers turn
 * that result into a verdict or a list. Before running any command, the listing path requires the
 * id to be in the profile snapshot and re-checks a freshly fetched target against the expected
 * one. Channel failures become Unknown or null rather than an empty answer, while cancellation is
 * always rethrown.
 */
package com.galmelio.core

import java.util.concurrent.CancellationException

// Package verification and package listing for the dual profile, plus helpers that
// map trusted package lists to verification states. Relies on these members of the class:
//   private suspend fun fetchVerifiedTarget(): VerifiedTarget?
//   private fun continuityBreach(expected: VerifiedTarget, fresh: VerifiedTarget): String?
//   sealed interface ListClonedResult
class DualRepository(
    private val gateway: CmdGateway,
    @Volatile private var delayFn: suspend (Long) -> Unit = { kotlinx.coroutines.delay(it) }
) {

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
                while (result.exit != 0 && i < 3) { delayFn(1500); result = gateway.run(listCmd); i++ }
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
