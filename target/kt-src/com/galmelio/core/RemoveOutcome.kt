/*
 * Every result of a dual-user removal is a case of this sealed interface, so a `when` over it must
 * handle each one. Success, StillInstalled and VerifyUnknown all carry the dual id they concern.
 */
package com.galmelio.core

/**
 * 双开用户删除操作的结果。
 */
sealed interface RemoveOutcome {
    data class ChannelError(val detail: String) : RemoveOutcome
    data object Cancelled : RemoveOutcome
    data class InvalidPackage(val pkg: String) : RemoveOutcome
    data object NoDual : RemoveOutcome
    /**
     * Either side may be null, so the expected or the observed value can be absent.
     */
    data class SerialMismatch(val expected: Int?, val actual: Int?) : RemoveOutcome

    data class TargetMoved(val expected: Int, val verified: Int) : RemoveOutcome

    data class RemoveFailed(val detail: String) : RemoveOutcome

    data class StillInstalled(val dualId: Int) : RemoveOutcome

    data class Success(val dualId: Int) : RemoveOutcome

    data class VerifyUnknown(val dualId: Int, val detail: String = "") : RemoveOutcome
}
