/*
 * Pure integer geometry for drawing icons into a square target. Sizes are clamped to at least 1.
 * fitCenterRect scales a source by fitScale's smaller axis ratio and centers it. The boolean
 * helpers choose between snapshot and placeholder rendering.
 */
package com.galmelio.plus

import kotlin.math.max

/** sizePx<=0 is clamped to 1. */
fun safeIconPx(sizePx: Int): Int = max(1, sizePx)

/** Placeholder square clamped ≥1 (never 0×0). */
fun placeholderDim(intrinsicW: Int, intrinsicH: Int): Int = max(1, max(intrinsicW, intrinsicH))

/**
 * Pure CenterInside geometry. srcW/srcH<=0 ⇒ full target.
 */
fun fitCenterRect(srcW: Int, srcH: Int, dstPx: Int): FitRect {
    val target = safeIconPx(dstPx)
    if (srcW <= 0 || srcH <= 0) return FitRect(0, 0, target, target)
    // Example: a 100×50 source drawn into 50 px scales by min(0.5, 1.0) = 0.5 to 50×25, and
    // integer division centers it at top 12, giving FitRect(0, 12, 50, 37).
    val s = fitScale(srcW, srcH, target)
    val w = (srcW * s).toInt().coerceIn(1, target)
    val h = (srcH * s).toInt().coerceIn(1, target)
    val l = (target - w) / 2
    val t = (target - h) / 2
    return FitRect(l, t, l + w, t + h)
}

fun fitScale(srcW: Int, srcH: Int, dstPx: Int): Float {
    val target = safeIconPx(dstPx)
    return if (srcW <= 0 || srcH <= 0) 1f
    else minOf(target.toFloat() / srcW, target.toFloat() / srcH)
}

/** Snapshot size clamped to [capPx] (cap itself ≥1). */
fun clampSnapshotPx(sizePx: Int, capPx: Int): Int =
    minOf(safeIconPx(sizePx), max(1, capPx))

/** dp→px with the screen density, rounded half up. */
fun dpPx(vDp: Int, density: Float): Int = (vDp * density + 0.5f).toInt()

/**
 * True when the live drawable must be snapshot: no constant state, a bitmap
 * with non-fill gravity, or a non-square intrinsic size.
 */
fun shouldUseSnapshot(
    hasConstantState: Boolean,
    intrinsicW: Int,
    intrinsicH: Int,
    isBitmapNonFillGravity: Boolean,
): Boolean = when {
    !hasConstantState -> true
    isBitmapNonFillGravity -> true
    // A size is compared only when both sides are positive; 48×32 needs a snapshot, while an
    // unknown size with constant state and fill gravity does not.
    intrinsicW > 0 && intrinsicH > 0 -> intrinsicW != intrinsicH
    else -> false
}

/** No new drawable available → square placeholder. */
fun shouldUsePlaceholder(newDrawableAvailable: Boolean): Boolean =
    !newDrawableAvailable
