/*
 * Looks up a package's user-visible label through PackageManager and returns null when the package
 * is missing or its label is null or blank.
 */
package com.galmelio.plus

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build

internal fun MainActivity.resolveAppLabel(pkg: String): String? {
        // A PackageManager lookup for an uninstalled package throws (or the label is
        // blank); treat it as unresolved.
        @Suppress("TooGenericExceptionCaught")
        return try {
            // Android 13 (TIRAMISU) and later take a flags object, while older releases use the
            // int overload; both request no flags.
            val info: ApplicationInfo =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    packageManager.getApplicationInfo(
                        pkg,
                        PackageManager.ApplicationInfoFlags.of(
                            0L,
                        ),
                    )
                } else {
                    @Suppress("DEPRECATION")
                    packageManager.getApplicationInfo(pkg, 0)
                }
            val label = packageManager.getApplicationLabel(info)?.toString()
            // A label equal to the package name is kept here, but the completion step discards it
            // as well.
            if (label.isNullOrBlank()) null else label
        } catch (e: Exception) {
            null
        }
    }
