/*
 * Lists the execution channels a user can prefer, including automatic selection.
 */
package com.galmelio.plus

import android.content.SharedPreferences
import com.galmelio.core.CmdGateway
import com.galmelio.core.NoOpGateway
import java.util.Locale
import java.util.concurrent.CancellationException

enum class ChannelPreference { AUTO, ROOT, SHIZUKU, LSPOSED }

/*
 * Saves the channel preference as a lowercase string, reads it back, turns the preference plus
 * probe flags into a resolved channel, and maps that channel to a command gateway. Reading never
 * fails: null, blank or unknown text, or any exception other than cancellation, yields AUTO. Both
 * resolveChannel and resolveAutoProbe try root first, then Shizuku, then NOOP. resolveAutoProbe
 * also attaches a WriteBlock whenever it settles below root while su is present, or finds no
 * channel at all. assembleChannel resolves the preference and then picks the active gateway,
 * returning both real gateways alongside it.
 */
/**
 * 通道偏好層：偏好的編碼/解碼、保存與載回、偏好→實際通道解析、Auto 探測判定與 gateway 裝配。
 *
 * - 保存偏好 = SharedPreferences "dual_channel_prefs" 的 "channel_preference"（[SharedPreferences]
 *   由呼叫端持有，本檔只做編碼/解碼）
 * - 載回還原：未知/空字串 → AUTO
 * - Auto 解析順序維持 Root→Shizuku→NOOP（本檔只回解析結果，彈窗由呼叫端做）
 *
 * 進入點：
 *  - [channelPreferenceFromStored] / [ChannelPreference.toStored]：保存↔載回
 *  - [ChannelPreference.resolveChannel]：偏好→實際通道
 *  - [resolveAutoProbe]：Auto 探測順序與切路彈窗判定（Root→Shizuku→NOOP）
 */

const val CHANNEL_PREFS_NAME = "dual_channel_prefs"
const val CHANNEL_PREF_KEY = "channel_preference"

/** 偏好 → 持久字串（穩定小寫鍵值）。 */
fun ChannelPreference.toStored(): String = when (this) {
    // These strings are exactly what channelPreferenceFromStored matches, so renaming one makes
    // values already stored under the old name load back as AUTO.
    ChannelPreference.AUTO -> "auto"
    ChannelPreference.ROOT -> "root"
    ChannelPreference.SHIZUKU -> "shizuku"
    ChannelPreference.LSPOSED -> "lsposed"
}

/**
 * 持久字串 → 偏好；未知/空/格式外（含未寫入 → null）→ AUTO。無例外路徑、不丟錯。
 */
fun channelPreferenceFromStored(raw: String?): ChannelPreference =
    when (raw?.trim()?.lowercase(Locale.ROOT)) {
        "root" -> ChannelPreference.ROOT
        "shizuku" -> ChannelPreference.SHIZUKU
        "lsposed" -> ChannelPreference.LSPOSED
        else -> ChannelPreference.AUTO
    }

/**
 * 載入保存的通道偏好（任何 SharedPreferences 例外→回 AUTO 預設）。
 */
fun loadChannelPreference(prefs: SharedPreferences): ChannelPreference = try {
    // A missing key gives null, which falls to AUTO; a stored " Shizuku " is trimmed and
    // lowercased, so it still loads as SHIZUKU.
    channelPreferenceFromStored(prefs.getString(CHANNEL_PREF_KEY, null))
} catch (e: CancellationException) {
    // 取消信號需重擲。
    throw e
} catch (e: Throwable) {
    // Other failures also fall back to AUTO, including the ClassCastException getString throws
    // when the key holds a non-string value.
    ChannelPreference.AUTO
}

/** 保存通道偏好（僅偏好字串）。 */
fun SharedPreferences.saveChannelPreference(pref: ChannelPreference) {
    // apply() updates the in-memory map at once and writes to disk in the background, so a load
    // right after this reads the new value.
    edit().putString(CHANNEL_PREF_KEY, pref.toStored()).apply()
}

/**
 * 偏好 → 實際通道。
 *
 * - AUTO：有 su → ROOT；否則有 Shizuku 已授權 → SHIZUKU；否則 → NOOP
 * - ROOT / SHIZUKU / LSPOSED：指定偏好原樣成立（LSPOSED 永遠解析到骨架佔位，**不命中任何真實通道**）
 */
fun ChannelPreference.resolveChannel(
    suPresent: Boolean,
    shizukuAuthorized: Boolean,
): ResolvedChannel = when (this) {
    // Root wins over Shizuku: suPresent=true with shizukuAuthorized=true gives ROOT, and false
    // with false gives NOOP.
    ChannelPreference.AUTO -> when {
        suPresent -> ResolvedChannel.ROOT
        shizukuAuthorized -> ResolvedChannel.SHIZUKU
        else -> ResolvedChannel.NOOP
    }
    // Explicit choices ignore both probe flags, so ROOT resolves to ROOT even when suPresent is
    // false.
    ChannelPreference.ROOT -> ResolvedChannel.ROOT
    ChannelPreference.SHIZUKU -> ResolvedChannel.SHIZUKU
    ChannelPreference.LSPOSED -> ResolvedChannel.LSPOSED_PLACEHOLDER
}

/**
 * Auto 解析（Root→Shizuku→NOOP）+ 切路彈窗判定。
 *
 * 回傳 [AutoProbeDecision]：解析通道 + 可選的 [WriteBlock]（切路/無通道時供彈窗）。
 */
fun resolveAutoProbe(
    suPresent: Boolean,
    hasRoot: Boolean,
    hasShizuku: Boolean,
): AutoProbeDecision {
    // The channel comes only from hasRoot and hasShizuku, and suPresent only picks the block; for
    // example, su present with root false and Shizuku true gives SHIZUKU with
    // AUTO_DEGRADE_SU_TO_SHIZUKU.
    return when {
        hasRoot -> AutoProbeDecision(ResolvedChannel.ROOT, null)
        hasShizuku -> {
            val block =
                if (suPresent) WriteBlock(WriteBlockKind.AUTO_DEGRADE_SU_TO_SHIZUKU) else null
            AutoProbeDecision(ResolvedChannel.SHIZUKU, block)
        }
        else -> {
            // NOOP always carries a block here; suPresent only decides between BOTH_FAILED and
            // NO_CHANNEL.
            if (suPresent) {
                AutoProbeDecision(
                    ResolvedChannel.NOOP,
                    WriteBlock(WriteBlockKind.AUTO_DEGRADE_BOTH_FAILED),
                )
            } else {
                AutoProbeDecision(ResolvedChannel.NOOP, WriteBlock(WriteBlockKind.AUTO_DEGRADE_NO_CHANNEL))
            }
        }
    }
}

/**
 * ResolvedChannel → 實際 CmdGateway（純對應）。
 *
 * ROOT 即 SuCmdGateway；NOOP 與 LSPosed 佔位皆回 NoOpGateway，不改系統狀態。
 * [packageName] 僅供 [ShizukuCmdGateway] 使用。
 */
fun buildGatewayForChannel(
    channel: ResolvedChannel,
    packageName: String,
): CmdGateway = when (channel) {
    // Each call constructs a new gateway instance.
    ResolvedChannel.ROOT -> SuCmdGateway()
    ResolvedChannel.SHIZUKU -> ShizukuCmdGateway(packageName)
    ResolvedChannel.NOOP, ResolvedChannel.LSPOSED_PLACEHOLDER -> NoOpGateway()
}

/**
 * 依偏好裝配 root / shizuku gateway 並解析實際 active 通道。
 */
fun assembleChannel(
    preference: ChannelPreference,
    suPresent: Boolean,
    shizukuAuthorized: Boolean,
    packageName: String,
): ChannelAssembly {
    // Both real gateways are built whatever the resolution, so the caller holds them even when the
    // active one is a NoOpGateway.
    val rootGw = SuCmdGateway()
    val shizukuGw = ShizukuCmdGateway(packageName)
    val resolved = preference.resolveChannel(suPresent, shizukuAuthorized)
    val activeGw: CmdGateway = when (resolved) {
        ResolvedChannel.ROOT -> rootGw
        ResolvedChannel.SHIZUKU -> shizukuGw
        ResolvedChannel.NOOP, ResolvedChannel.LSPOSED_PLACEHOLDER -> NoOpGateway()
    }
    return ChannelAssembly(activeGw, rootGw, shizukuGw, resolved)
}
