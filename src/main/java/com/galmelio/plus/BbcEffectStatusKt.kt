/*
 * Turns an observed injection effect into the text and flags for the settings row.
 */
@file:JvmName("BbcEffectStatusKt")

package com.galmelio.plus

/** Pure decision for the BBC row. Confirmed -> plain summary text with both flags off. Unknown and
    Provisional -> the unknown-effect text with both flags on. */
fun bbcEffectPresentationFor(status: BbcEffectStatus): BbcEffectPresentation = when (status) {
    is BbcEffectStatus.Confirmed -> BbcEffectPresentation(R.string.settings_bbc_injection_summary, false, false)
    // The when covers every case of the sealed interface, so adding a new status forces a new
    // branch here.
    BbcEffectStatus.Unknown, BbcEffectStatus.Provisional ->
        BbcEffectPresentation(R.string.settings_bbc_injection_effect_unknown, true, true)
}
