/*
 * One settled policy result: the draft the transaction ended with, whether it is known, the
 * message to show, and the coordinator revision it was stamped with (-1 until stamped).
 */
package com.galmelio.plus

data class PolicySettled(
    val txId: Long,
    val key: String,
    val policyDraft: Set<String>,
    val known: Boolean,
    val kind: MsgKind,
    val msg: String,
    val pin: Boolean,
    val rev: Long = -1L,
)
