package com.galmelio.plus

/**
 * Target identity (user id and serial) bound together with a saved selection.
 */
internal data class SelectionTarget(val id: Int, val serial: Int?)
