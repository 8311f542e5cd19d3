package com.galmelio.plus

/** The outcomes of a cat read (reading one file's raw contents). */
private sealed interface CatOutcome {
    /** The read succeeded. [raw] may still be null or empty. */
    data class Content(val raw: String?) : CatOutcome
    /** The read itself failed; there is no authoritative content. */
    object Unreadable : CatOutcome
    /** The request could not be carried out at all. */
    object TransportFailed : CatOutcome
}
