/*
 * Three states a live-hook indicator can show: live, inactive or unknown.
 */
package com.galmelio.plus

/**
 * Live-hook display state.
 */
enum class HookLiveDisplay {
    LIVE,

    INACTIVE,

    UNKNOWN,
}
