/*
 * Reads whether Shizuku is installed and alive off the main thread and caches that result. It then
 * requests permission with code 1001 when Shizuku is alive without the grant or is neither, else
 * reconnects the view model, and falls back to a privilege recheck if that step throws. A call
 * whose generation is outdated returns before touching any state.
 */
package com.galmelio.plus

import android.content.pm.PackageManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import rikka.shizuku.Shizuku

/**
 * Đọc trạng thái Shizuku trên IO, rồi xin quyền khi Shizuku còn sống mà chưa được cấp quyền, reconnect khi
 * đã có quyền hoặc Shizuku chỉ còn cài, ngược lại xin quyền.
 * Bỏ qua nếu [generation] không còn là lượt mới nhất.
 */
internal suspend fun MainActivity.requestShizukuPermission(generation: Int) {
    // Stays null when the binder read throws, so the cached presence is used below.
    var presence: Pair<Boolean, Boolean>? = null
    try {
        // readShizukuPresence() gọi binder, chạy trên IO để không chặn main.
        presence = withContext(Dispatchers.IO) { readShizukuPresence() }
    } catch (e: Exception) {
        if (e is CancellationException) throw e
    }
    if (generation != shizukuGen) return // đã có lượt yêu cầu mới hơn, im lặng rút.
    if (presence != null) {
        try {
            // Only a successful read overwrites the cache; first is installed, second is alive.
            cachedShizukuState = MainActivity.CachedShizukuPresence(presence.first, presence.second)
        } catch (e: Exception) {
        }
    }
    try {
        // Đọc lỗi thì dùng giá trị cache.
        val (installed, alive) = presence ?: cachedShizukuPresence()
        if (alive && Shizuku.checkSelfPermission() != PackageManager.PERMISSION_GRANTED) {
            Shizuku.requestPermission(1001)
        } else if (alive) {
            vm.reconnectAndRefresh(false)
        } else if (installed) {
            vm.reconnectAndRefresh(false)
        } else {
            Shizuku.requestPermission(1001)
        }
    } catch (e: Exception) {
        // Any exception from the cache lookup, reconnect or permission request lands here.
        try {
            vm.recheckPrivilege(false)
        } catch (e: Exception) {
        }
    }
    refreshShizukuPresenceCache()
    try {
        updateShizukuLine()
    } catch (e: Exception) {
    }
}
