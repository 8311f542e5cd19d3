/*
 * Two reasons a package input can be rejected: too long, or otherwise invalid.
 */
package com.galmelio.plus

enum class PackageInputProblem { TOO_LONG, INVALID }
