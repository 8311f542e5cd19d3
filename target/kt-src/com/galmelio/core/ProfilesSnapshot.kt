package com.galmelio.core

/** Result of loading the profile list. */
sealed interface ProfilesSnapshot {
    /** The profiles that were loaded. */
    data class Loaded(val profiles: List<DualProfile>) : ProfilesSnapshot

    /** The profiles could not be loaded; [detail] describes the error. */
    data class ChannelError(val detail: String) : ProfilesSnapshot
}
