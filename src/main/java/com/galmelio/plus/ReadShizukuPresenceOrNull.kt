/*
 * Wraps readShizukuPresence so that any thrown exception becomes null.
 */
package com.galmelio.plus

import kotlin.Pair

internal fun MainActivity.readShizukuPresenceOrNull(): Pair<Boolean, Boolean>? = runCatching {
        readShizukuPresence()
    }.getOrNull()
