/*
 * Builds service args from the given package and class with only the legacy tag set, and passes
 * legacyCleanupNoOpConnection as the connection. Exceptions from unbindUserService are not caught
 * here.
 */
package com.galmelio.plus

import android.content.ComponentName
import rikka.shizuku.Shizuku

/**
 * Unbinds and removes the legacy Shizuku UserService registered under the
 * "GalmeLioExec-v1" tag.
 */
internal class RealShizukuLegacyCleaner(
    private val packageName: String,
    private val serviceClassName: String
) : ShizukuLegacyCleaner {
    override fun removeLegacy() {
        Shizuku.unbindUserService(
            Shizuku.UserServiceArgs(ComponentName(packageName, serviceClassName))
                .tag("GalmeLioExec-v1"),
            legacyCleanupNoOpConnection,
            true
        )
    }
}
