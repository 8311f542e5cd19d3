/*
 * Installs an already-present package into one caller-chosen dual user, and writes only after
 * several independent checks agree on that user's id and serial. A profiles snapshot, an identity
 * resolution and a fresh target fetch are read in that order; any disagreement returns a
 * structured outcome before the command runs. After the command, the target is fetched again and a
 * list probe decides the reported result. If the command's own result cannot be trusted, the probe
 * still decides, but a missing package then yields VerifyUnknown rather than VerifyFailed.
 */
package com.galmelio.core

import java.util.concurrent.CancellationException

// This file holds part of the DualRepository class: the clone-and-verify flow for a dual
// profile. It checks the profile snapshot and the resolved identity, runs the install
// command through the gateway, then confirms the result against fresh state.
class DualRepository(
    private val gateway: CmdGateway,
) {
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

}
