/*
 * Result of reading a marker: Readable holds the raw value, which may be null, while Denied
 * carries nothing.
 */
package com.galmelio.plus

sealed interface MarkerRead {
    data class Readable(val raw: String?) : MarkerRead
    object Denied : MarkerRead
}
