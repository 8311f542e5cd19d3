package com.galmelio.plus

// Outcome of a label-completion decision.
enum class LabelCompletionAction {
    /** Both halves belong to the same epoch: fan out. */
    FANOUT_SAME_EPOCH,

    /** Nothing current: drop everything. */
    DROP_ALL,

    /** Return the cached label without an extra fan-out. */
    SERVE_FROM_CACHE,

    /** Relaunch a fresh completion. */
    RELAUNCH_FRESH,
}
