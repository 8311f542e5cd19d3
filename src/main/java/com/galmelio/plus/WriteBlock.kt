/*
 * A write-block kind plus optional string arguments, which are empty by default.
 */
package com.galmelio.plus

data class WriteBlock(val kind: WriteBlockKind, val args: List<String> = emptyList())
