/*
 * Wraps readShizukuPresence so that any thrown exception becomes null.
 */
package com.galmelio.plus

internal fun MainActivity.readShizukuPresenceOrNull(): Pair<Boolean, Boolean>? = runCatching {
        readShizukuPresence()
    }.getOrNull()
