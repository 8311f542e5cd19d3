/*
 * Backs RepairHintStore with SharedPreferences, giving each RepairHintState field its own key
 * constant. load and save always handle all three keys together.
 */
@file:JvmName("RepairHintStoreKt")

package com.galmelio.plus

import android.content.SharedPreferences

const val REPAIR_HINT_PREFS_NAME = "dual_policy_repair_hint"

const val REPAIR_HINT_KEY_ACTIVE = "active"

const val REPAIR_HINT_KEY_GENERATION = "generation"

const val REPAIR_HINT_KEY_REPAIRED_VERSION = "repaired_version"

/**
 * Each call returns a new wrapper over the same preferences. The wrapper holds no state of its
 * own.
 */
fun SharedPreferences.repairHintStore(): RepairHintStore = object : RepairHintStore {
    // 读取失败时返回零基线 (false, 0, -1)
    override fun load(): RepairHintState = try {
        RepairHintState(
            getBoolean(REPAIR_HINT_KEY_ACTIVE, false),
            getLong(REPAIR_HINT_KEY_GENERATION, 0L),
            getLong(REPAIR_HINT_KEY_REPAIRED_VERSION, -1L)
        )
    } catch (_: Throwable) {
        // These are the same values as the getters' defaults, so a failed read and an empty file
        // give identical state.
        RepairHintState(false, 0L, -1L)
    }

    // 同步 commit；写入异常静默忽略
    override fun save(state: RepairHintState) {
        try {
            // All three fields go through one editor and one commit, so they are stored together
            // rather than key by key.
            edit()
                .putBoolean(REPAIR_HINT_KEY_ACTIVE, state.active)
                .putLong(REPAIR_HINT_KEY_GENERATION, state.generation)
                .putLong(REPAIR_HINT_KEY_REPAIRED_VERSION, state.repairedVersion)
                .commit()
        } catch (_: Throwable) {
        }
    }
}
