/*
 * Three operation outcome states, with UNKNOWN beside success and failure.
 */
package com.galmelio.plus

enum class OpPhase { SUCCESS, FAILED, UNKNOWN }
