/*
 * Forwards a channel preference, two flags and text to assembleChannel and returns its assembly
 * unchanged.
 */
package com.galmelio.plus

internal object ChannelAssemblyFactory {
    operator fun invoke(preference: ChannelPreference, suPresent: Boolean, shizukuAuthorized: Boolean, packageName: String): ChannelAssembly {
        return assembleChannel(preference, suPresent, shizukuAuthorized, packageName)
    }
}
