/*
 * Immutable rectangle of four integer edges, compared and copied by value.
 */
package com.galmelio.plus

data class FitRect(val left: Int, val top: Int, val right: Int, val bottom: Int)
