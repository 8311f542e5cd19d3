/*
 * Reads one user's installed apps into SourceAppEntry values, then filters and sorts them for
 * display. loadSourceApps returns them in package-manager order, so callers sort with
 * sortSourceApps.
 */
package com.galmelio.plus

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

import com.galmelio.hook.PolicySource

import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.CancellationException

fun sourceAppKey(sourceSerial: Int, packageName: String): String =
    "$sourceSerial:$packageName"

fun filterSourceApps(
    apps: List<SourceAppEntry>,
    query: String,
    includeSystem: Boolean,
): List<SourceAppEntry> {
    // Trimming means a whitespace-only query matches every app that survives the system filter.
    val normalized = query.trim().lowercase(Locale.ROOT)
    return apps.filter { app ->
        if (!includeSystem && app.isSystemApp) return@filter false
        if (normalized.isEmpty()) return@filter true
        // Case-insensitive substring match on label or package name, using Locale.ROOT so results
        // do not depend on the device locale.
        app.label.lowercase(Locale.ROOT).contains(normalized) ||
            app.packageName.lowercase(Locale.ROOT).contains(normalized)
    }
}

/**
 * The label ignores case, then the package and key break ties. Two entries with equal label and
 * package from serials 10 and 9 sort by key string, so "10:…" comes before "9:…".
 */
fun sortSourceApps(apps: List<SourceAppEntry>): List<SourceAppEntry> =
    apps.sortedWith(
        compareBy<SourceAppEntry> { it.label.lowercase(Locale.ROOT) }
            .thenBy { it.packageName }
            .thenBy { it.appKey },
    )

/**
 * Reads installed apps from one user's package manager. Returns null when the
 * app list cannot be read; apps whose details cannot be read are skipped, and
 * a missing or blank label falls back to the package name.
 */
fun loadSourceApps(pm: PackageManager, sourceSerial: Int): List<SourceAppEntry>? {
    // Flags 0 requests the plain application list. Failing to read it yields null rather than an
    // empty list, so callers can tell a failure from no apps.
    val installed = try {
        pm.getInstalledApplications(0)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        return null
    }
    val apps = ArrayList<SourceAppEntry>(installed.size)
    for (info in installed) {
        try {
            // A null or blank package name skips the entry; continue works here because the try
            // sits inside the loop.
            val packageName = info.packageName?.takeIf(String::isNotBlank) ?: continue
            // Packages that PolicySource.isValidPackage rejects are left out of the list.
            if (!PolicySource.isValidPackage(packageName)) {
                continue
            }
            // A thrown error, null or blank label falls back to the package name.
            val displayName = try {
                pm.getApplicationLabel(info)?.toString()?.takeIf(String::isNotBlank)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                null
            } ?: packageName
            // Updated system apps count as system apps too, so hiding system apps also hides them.
            apps.add(
                SourceAppEntry(
                    packageName = packageName,
                    label = displayName,
                    sourceSerial = sourceSerial,
                    isSystemApp = info.flags and ApplicationInfo.FLAG_SYSTEM != 0 ||
                        info.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP != 0,
                ),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Skip this app.
        }
    }
    // The list may be empty, and entries whose details threw have been dropped silently.
    return apps
}
