/*
 * Clones one package into a dual profile as a single-flight operation and folds the outcome into
 * the view model's state flow. The input is trimmed and bounds-checked, then an operation key is
 * claimed in inFlightWrites so duplicates are refused. The work then runs under opMutex with the
 * writing flag raised. The CloneOutcome returned by cloneResult selects one branch, and each
 * branch clears writing and sets a message and kind. As that outcome warrants, a branch also
 * rewrites the clone list, records the operation through recordOp, or downgrades a FRESH
 * inventory. Cancellation and other exceptions are handled separately, and the outer finally
 * always releases the claimed key.
 */
package com.galmelio.plus

import com.galmelio.core.CloneOutcome
import com.galmelio.core.DualIdResolution
import com.galmelio.core.ProfilesSnapshot
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock

/** Single-flight clone of [pkg]: validates the input, serialises on the op mutex and reports the outcome. */
internal suspend fun DualViewModel.runClone(pkg: String) {
    // Validation runs on the trimmed text, so surrounding whitespace neither counts toward the 256
    // limit nor reaches the clone call. Both rejections return before any key is claimed, so there
    // is nothing to release.
    val sanitized = pkg.trim()
    if (sanitized.isBlank()) {
        _state.update {
            it.copy(
                diagnose = diagnoseEvent(DiagnoseCode.INVALID_INPUT),
                msg = "invalid package",
                msgKind = MsgKind.INVALID,
            )
        }
        return
    }
    // The limit is inclusive: a 256-character package passes, while 257 is rejected with the
    // actual length echoed in the diagnose detail.
    if (sanitized.length > MAX_PACKAGE_INPUT_CHARS) {
        _state.update {
            it.copy(
                diagnose =
                    diagnoseEvent(
                        DiagnoseCode.INVALID_INPUT,
                        techDetail = "package input length ${sanitized.length} exceeds 256",
                    ),
                msg = "輸入過長（超過 256 字元），已拒絕",
                msgKind = MsgKind.INVALID,
            )
        }
        return
    }
    // The key pairs the operation name with the package, so a second clone of the same package is
    // refused with an INFO message and no diagnose event while the first is pending. Clones of
    // other packages pass this check and instead queue on opMutex.
    val key = opKey("clone", sanitized)
    if (!inFlightWrites.add(key)) {
        _state.update {
            it.copy(
                msg = "already in progress: ${sanitizeUserEcho(sanitized)}",
                msgKind = MsgKind.INFO,
            )
        }
        return
    }
    // The try/finally starts only after the key has been claimed, so the finally never removes a
    // key this call did not add.
    try {
        opMutex.withLock {
            // Returning from inside withLock still releases the mutex and runs the outer finally.
            // No message is set on this path, and writing was never raised.
            if (!isWritable()) return
            // writing is raised and the previous message cleared before the slow call. Every state
            // update below sets writing back to false.
            _state.update { it.copy(writing = true, msg = "", msgKind = MsgKind.NONE) }
            try {
                // cloneResult is awaited through onIo while opMutex stays held, so no other
                // operation guarded by that mutex can interleave between the clone and the state
                // update for its outcome.
                when (val out = onIo { cloneResult(sanitized) }) {
                    is CloneOutcome.Success -> {
                        val attemptedDual = out.dualId
                        // Read from _state.value before the update. It is true only when the
                        // inventory is FRESH and its target differs from the dual id the clone
                        // reported; a stale or unknown inventory never counts as a change.
                        // Example: a FRESH inventory with targetId 10 and a clone reporting dualId
                        // 11 gives true.
                        val targetChanged =
                            _state.value.inventory.freshness == InventoryFreshness.FRESH &&
                                _state.value.inventory.targetId != attemptedDual
                        // The clone list is rebuilt so the package appears at most once. With
                        // cloned [a, b] and package a, a changed target gives [b] and an unchanged
                        // one keeps [a, b], while package c with an unchanged target gives [a, b,
                        // c]. cloneCount below is always set to the new list size.
                        _state.update { s ->
                            val newCloned =
                                if (targetChanged) {
                                    s.cloned.filter { it != sanitized }
                                } else if (sanitized in s.cloned) {
                                    s.cloned
                                } else {
                                    s.cloned + sanitized
                                }
                            // The advisory suffix is added only when, besides the target mismatch,
                            // the previously recorded operation was pinned to the inventory's
                            // current target. lastOperation is read here, before it is replaced by
                            // op.
                            val targetAdvisoryPrefix =
                                if (
                                    s.inventory.freshness == InventoryFreshness.FRESH &&
                                    s.inventory.targetId != attemptedDual &&
                                    s.lastOperation?.pinnedTarget == s.inventory.targetId
                                ) {
                                    " (target 已重建，需重新查證)"
                                } else {
                                    ""
                                }
                            // recordOp returns both the operation record and the diagnose event
                            // stored alongside it. Success records the dual id the clone actually
                            // used, even when that differs from the inventory target.
                            val (op, diag) =
                                recordOp(
                                    key = key,
                                    pkg = sanitized,
                                    dualId = attemptedDual,
                                    phase = OpPhase.SUCCESS,
                                    contextSuffix = "cloned: ${sanitizeForDisplay(sanitized)}$targetAdvisoryPrefix",
                                    installDiag = null,
                                )
                            s.copy(
                                cloned = newCloned,
                                inventory =
                                    if (targetChanged && s.inventory.freshness == InventoryFreshness.FRESH) {
                                        s.inventory.copy(
                                            freshness = InventoryFreshness.STALE,
                                            count = newCloned.size,
                                        )
                                    } else {
                                        s.inventory.copy(count = newCloned.size)
                                    },
                                lastOperation = op,
                                diagnose = diag,
                                writing = false,
                                msg = "cloned: ${sanitizeUserEcho(sanitized)}",
                                msgKind = MsgKind.INFO,
                            )
                        }
                        // refreshLocked runs after the state already holds the STALE inventory and
                        // while opMutex is still held, so the reload completes before any queued
                        // operation proceeds.
                        if (targetChanged) refreshLocked()
                    }
                    is CloneOutcome.ChannelError -> {
                        // The wall time is taken once, outside update, so a retried update lambda
                        // stamps the same observedAtMs. Only a FRESH inventory is downgraded,
                        // keeping its source and targetId. lastOperation is left untouched because
                        // recordOp is not called for channel errors.
                        val wallMs = nowWallMs()
                        _state.update { s ->
                            s.copy(
                                inventory =
                                    if (s.inventory.freshness == InventoryFreshness.FRESH) {
                                        s.inventory.toStaleOrUnknown(
                                            now = wallMs,
                                            source = s.inventory.source,
                                            targetId = s.inventory.targetId,
                                        )
                                    } else {
                                        s.inventory
                                    },
                                diagnose = out.toDiagnoseEvent(),
                                writing = false,
                                msg = "clone result unknown: channel error: ${sanitizeForDisplay(out.detail)}",
                                msgKind = MsgKind.CHANNEL,
                            )
                        }
                    }
                    is CloneOutcome.InvalidPackage -> {
                        // Handles the inventory exactly as a channel error does and also leaves
                        // lastOperation unchanged; only the diagnose event, message and kind
                        // differ.
                        val wallMs = nowWallMs()
                        _state.update { s ->
                            s.copy(
                                inventory =
                                    if (s.inventory.freshness == InventoryFreshness.FRESH) {
                                        s.inventory.toStaleOrUnknown(
                                            now = wallMs,
                                            source = s.inventory.source,
                                            targetId = s.inventory.targetId,
                                        )
                                    } else {
                                        s.inventory
                                    },
                                diagnose = out.toDiagnoseEvent(),
                                writing = false,
                                msg = "invalid package",
                                msgKind = MsgKind.INVALID,
                            )
                        }
                    }
                    is CloneOutcome.InstallFailed -> {
                        // Records a FAILED operation with dual id -1, using the outcome detail as
                        // context and the outcome's diagnose event. The inventory is not touched.
                        _state.update { s ->
                            val (op, diag) =
                                recordOp(
                                    key = key,
                                    pkg = sanitized,
                                    dualId = -1,
                                    phase = OpPhase.FAILED,
                                    contextSuffix = out.detail,
                                    installDiag = out.toDiagnoseEvent(),
                                )
                            s.copy(
                                lastOperation = op,
                                diagnose = diag,
                                writing = false,
                                msg = sanitizeForDisplay(out.detail),
                                msgKind = MsgKind.FAILED,
                            )
                        }
                    }
                    is CloneOutcome.VerifyFailed -> {
                        // Keeps the dual id the outcome reports and passes the trimmed package
                        // into toDiagnoseEvent, unlike the other recorded failures.
                        _state.update { s ->
                            val (op, diag) =
                                recordOp(
                                    key = key,
                                    pkg = sanitized,
                                    dualId = out.dualId,
                                    phase = OpPhase.FAILED,
                                    contextSuffix = "not installed for user ${out.dualId}",
                                    installDiag = out.toDiagnoseEvent(pkg = sanitized),
                                )
                            s.copy(
                                lastOperation = op,
                                diagnose = diag,
                                writing = false,
                                msg =
                                    "clone verification failed: ${sanitizeUserEcho(sanitized)} " +
                                        "not installed for user ${out.dualId}",
                                msgKind = MsgKind.VERIFY,
                            )
                        }
                    }
                    is CloneOutcome.VerifyUnknown -> {
                        // Recorded with phase UNKNOWN rather than FAILED and reported with kind
                        // CHANNEL, matching the "clone result unknown" message.
                        _state.update { s ->
                            val (op, diag) =
                                recordOp(
                                    key = key,
                                    pkg = sanitized,
                                    dualId = out.dualId,
                                    phase = OpPhase.UNKNOWN,
                                    contextSuffix = out.detail,
                                    installDiag = out.toDiagnoseEvent(),
                                )
                            s.copy(
                                lastOperation = op,
                                diagnose = diag,
                                writing = false,
                                msg =
                                    "clone result unknown: cannot verify ${sanitizeUserEcho(sanitized)} " +
                                        "for user ${out.dualId}: ${sanitizeForDisplay(out.detail)}",
                                msgKind = MsgKind.CHANNEL,
                            )
                        }
                    }
                    is CloneOutcome.TargetMismatch -> {
                        // Downgrades a FRESH inventory like a channel error without recording an
                        // operation. A missing serial on either side is shown as "?".
                        val wallMs = nowWallMs()
                        _state.update { s ->
                            s.copy(
                                inventory =
                                    if (s.inventory.freshness == InventoryFreshness.FRESH) {
                                        s.inventory.toStaleOrUnknown(
                                            now = wallMs,
                                            source = s.inventory.source,
                                            targetId = s.inventory.targetId,
                                        )
                                    } else {
                                        s.inventory
                                    },
                                diagnose = out.toDiagnoseEvent(),
                                writing = false,
                                msg =
                                    "clone verification mismatch: target ${out.actualId} != ${out.expectedId} " +
                                        "(serial ${out.actualSerial ?: "?"} != ${out.expectedSerial ?: "?"})",
                                msgKind = MsgKind.VERIFY,
                            )
                        }
                    }
                    is CloneOutcome.NoDual -> {
                        // The profiles are re-read to decide whether the absence can be confirmed.
                        val snapshot = onIo { profilesSnapshot() }
                        val loaded = (snapshot as? ProfilesSnapshot.Loaded)
                        // existing is null unless the snapshot is Loaded; otherwise it is the set
                        // of profile user ids passed to resolveDualId.
                        val existing = loaded?.profiles?.map { it.userId }?.toSet()
                        val dualRes = onIo { resolveDualId(existing) }
                        // Absence counts as confirmed only when resolution says Absent and a
                        // Loaded snapshot holds at least one profile. An empty, failed or
                        // otherwise unloaded snapshot falls through to the unknown branch.
                        val noInspectableDual =
                            dualRes is DualIdResolution.Absent && loaded?.profiles?.isNotEmpty() == true
                        val snapshotDetail = (snapshot as? ProfilesSnapshot.ChannelError)?.detail
                        val dualDetail = (dualRes as? DualIdResolution.Unknown)?.detail
                        // Both the confirmed and the unknown path downgrade a FRESH inventory the
                        // same way, using this single timestamp.
                        val wallMs = nowWallMs()
                        _state.update { s ->
                            val updatedInv =
                                if (s.inventory.freshness == InventoryFreshness.FRESH) {
                                    s.inventory.toStaleOrUnknown(
                                        now = wallMs,
                                        source = s.inventory.source,
                                        targetId = s.inventory.targetId,
                                    )
                                } else {
                                    s.inventory
                                }
                            if (noInspectableDual) {
                                s.copy(
                                    inventory = updatedInv,
                                    diagnose = out.toDiagnoseEvent(),
                                    writing = false,
                                    msg = "no dual profile",
                                    msgKind = MsgKind.NO_DUAL,
                                )
                            } else {
                                // Reasons are tried in order: a non-blank resolution detail, then
                                // a snapshot channel-error detail, then an empty or unloaded
                                // snapshot, then generic text. Example: a snapshot ChannelError
                                // with detail x and an Unknown resolution with blank detail give
                                // "verified dual id unknown: x".
                                val unknownReason =
                                    when {
                                        dualDetail?.isNotBlank() == true ->
                                            "verified dual id unknown: $dualDetail"
                                        snapshotDetail != null ->
                                            "verified dual id unknown: $snapshotDetail"
                                        loaded?.profiles.isNullOrEmpty() ->
                                            "verified dual id unknown and profiles snapshot empty"
                                        else -> "verified dual id unknown"
                                    }
                                // The diagnose event is built as CHANNEL_ERROR from the chosen
                                // reason instead of from the outcome. The user message mentions a
                                // channel error only when the snapshot itself failed.
                                s.copy(
                                    inventory = updatedInv,
                                    diagnose =
                                        diagnoseEvent(
                                            code = DiagnoseCode.CHANNEL_ERROR,
                                            techDetail = unknownReason,
                                        ),
                                    writing = false,
                                    msg =
                                        if (snapshotDetail != null) {
                                            "clone result unknown: channel error: ${sanitizeForDisplay(snapshotDetail)}"
                                        } else {
                                            "clone result unknown: cannot confirm dual profile"
                                        },
                                    msgKind = MsgKind.CHANNEL,
                                )
                            }
                        }
                    }
                }
            } catch (ce: CancellationException) {
                // Cancellation only clears writing and is rethrown, so no operation is recorded
                // and the outer finally still releases the key.
                _state.update { it.copy(writing = false) }
                throw ce
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // The dual id comes from the inventory target, with any value at or below -1
                // reported as -1; for example, -3 becomes -1 and 7 stays 7.
                val dual = _state.value.inventory.targetId.let { if (it > -1) it else -1 }
                // Any other exception is recorded as phase UNKNOWN with a VERIFY_UNKNOWN install
                // diagnose, and the message kind is FAILED. A null exception message falls back to
                // "clone failed" in every text.
                _state.update { s ->
                    val (op, diag) =
                        recordOp(
                            key = key,
                            pkg = sanitized,
                            dualId = dual,
                            phase = OpPhase.UNKNOWN,
                            contextSuffix = sanitizeForDisplay(e.message ?: "clone failed"),
                            installDiag =
                                diagnoseEvent(
                                    code = DiagnoseCode.VERIFY_UNKNOWN,
                                    techDetail = sanitizeForDisplay(e.message ?: "clone failed"),
                                ),
                        )
                    s.copy(
                        lastOperation = op,
                        diagnose = diag,
                        writing = false,
                        msg = "clone failed: ${sanitizeForDisplay(e.message ?: "clone failed")}",
                        msgKind = MsgKind.FAILED,
                    )
                }
            }
        }
    } finally {
        // Runs on every path after the key was claimed, including the early return under the
        // mutex, cancellation and exceptions. Without it, every later clone of the same package
        // would be refused as already in progress.
        inFlightWrites.remove(key)
    }
}
