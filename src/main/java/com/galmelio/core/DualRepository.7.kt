/*
 * Removes a package from the dual user profile, and only after checking several times that the
 * profile being targeted is still the expected one. removeVerifiedExpected works in a fixed order.
 * It loads one profiles snapshot, resolves the current dual id and compares it with the expected
 * id, then builds the uninstall command. Before sending that command it checks isStillValid,
 * re-fetches the target and compares serials, then checks isStillValid again. After the send it
 * reconciles the result through a drift check and a list probe. verifyOnProfiles chains a similar
 * identity check in front of the same list probe.
 */
package com.galmelio.core

import java.util.concurrent.CancellationException

class DualRepository(private val gateway: CmdGateway) {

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

}
