/*
 * Exposes probeDualApps as a callable that takes the changed entries and an optional user id.
 */
package com.galmelio.plus

@Suppress("unused")
 class ConfirmClearDualProbe
{
  suspend operator fun invoke(
    delta: Set<String>,
    capturedUserId: Int?,
  ) = probeDualApps(delta, capturedUserId)
}
