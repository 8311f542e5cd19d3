@file:JvmName("PolicyRefreshBudgetKt")

package com.galmelio.hook

// Multiplies by 3, saturating at Long.MAX_VALUE instead of overflowing.
internal fun Long.tripleSaturated(): Long = if (this > Long.MAX_VALUE / 3) Long.MAX_VALUE else this * 3
