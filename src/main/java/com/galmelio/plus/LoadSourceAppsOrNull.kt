/*
 * Wraps loadSourceApps, passing this activity's package manager and selfSerial(), so that callers
 * get null on failure.
 */
package com.galmelio.plus

import java.util.concurrent.CancellationException

// Load the installed source apps; any failure other than cancellation yields null.
internal fun MainActivity.loadSourceAppsOrNull(): List<SourceAppEntry>? {
        @Suppress("TooGenericExceptionCaught")
        return try {
            loadSourceApps(packageManager, selfSerial())
        } catch (e: CancellationException) {
            // Rethrown so that cancellation still propagates instead of being treated as a failed
            // load.
            throw e
        } catch (e: Exception) {
            null
        }
    }
