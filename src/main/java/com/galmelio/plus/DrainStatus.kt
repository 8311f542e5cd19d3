/*
 * Lists the three outcomes a drain can end with: EOF, CAPPED or READ_ERROR.
 */
package com.galmelio.plus

internal enum class DrainStatus { EOF, CAPPED, READ_ERROR }
