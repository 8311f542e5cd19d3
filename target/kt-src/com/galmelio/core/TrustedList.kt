/*
 * Outcome of fetching trusted apps: a full package list, a confirmed empty list, or unknown with a
 * reason.
 */
package com.galmelio.core

/**
 * 可信 App 列表的获取结果：完整列表、空列表，或无法确定（附原因）。
 */
sealed interface TrustedList {
    data object TrustedEmpty : TrustedList
    data class TrustedFull(val packages: List<String>) : TrustedList
    /** @param reason 诊断用的原因说明。 */
    data class Unknown(val reason: String = "") : TrustedList {
        /**
         * Returns reason unchanged.
         */
        val detail: String get() = reason
    }
}
