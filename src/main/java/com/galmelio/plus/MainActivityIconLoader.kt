/*
 * Loads a package's app icon and decides whether to use it as it is or redraw it as a bitmap
 * snapshot. Each property read (constant state, intrinsic size, bitmap gravity) is guarded
 * separately, so a failure logs a warning and falls back to a default instead of aborting. Those
 * values go to shouldUseSnapshot. If the snapshot fails, the original icon is kept, or a
 * transparent placeholder is returned when the icon had no constant state.
 */
package com.galmelio.plus

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.Gravity

import java.util.concurrent.CancellationException

class MainActivityIconLoader(private val activity: MainActivity, private val pkg: String)
{
  suspend fun invoke(): Drawable? {
    // getApplicationIcon throws NameNotFoundException when the package is missing
    val icon = try {
      activity.packageManager.getApplicationIcon(pkg)
    } catch (e: CancellationException) {
      // Cancellation is rethrown rather than logged, so the enclosing coroutine still stops.
      throw e
    } catch (e: Exception) {
      Log.w("MainActivity", "loadIcon getApplicationIcon failed", e)
      null
    }
    if (icon != null) {
      val hasConstantState = try {
        icon.constantState != null
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        Log.w("MainActivity", "loadIcon constantState check failed", e)
        false
      }
      // An unreadable size falls back to -1, the value drawables report when they have no
      // intrinsic size.
      val w = try {
        icon.intrinsicWidth
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        Log.w("MainActivity", "loadIcon intrinsicWidth failed", e)
        -1
      }
      val h = try {
        icon.intrinsicHeight
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        Log.w("MainActivity", "loadIcon intrinsicHeight failed", e)
        -1
      }
      // 不铺满画布（gravity 不是 FILL）的 BitmapDrawable 也需要转换成自绘图。
      val hasGravity = try {
        icon is BitmapDrawable && icon.gravity != Gravity.FILL
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        Log.w("MainActivity", "loadIcon gravity check failed", e)
        false
      }
      val useSnapshot = shouldUseSnapshot(hasConstantState, w, h, hasGravity)
      if (useSnapshot) {
        // Both the snapshot and the placeholder are sized at 36 dp.
        val snapped = activity.bitmapSnapshotDrawable(icon, activity.dp(36))
        if (snapped != null) return snapped
        // 快照失败且没有 constantState 时，返回透明占位。
        if (!hasConstantState) return activity.transparentPlaceholder(activity.dp(36))
      }
      return icon
    }
    // Null is returned only when getApplicationIcon failed.
    return null
  }
}
