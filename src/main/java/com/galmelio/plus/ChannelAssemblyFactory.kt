/*
 * Forwards a channel preference, two flags and text to assembleChannel and returns its assembly
 * unchanged.
 */
package com.galmelio.plus

internal object ChannelAssemblyFactory {
    operator fun invoke(preference: ChannelPreference, firstFlag: Boolean, secondFlag: Boolean, text: String): ChannelAssembly {
        return assembleChannel(preference, firstFlag, secondFlag, text)
    }
}
