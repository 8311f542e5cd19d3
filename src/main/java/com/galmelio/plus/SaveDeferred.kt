/*
 * Saves the sanitized set, then reports that save's result for invalid-version repair.
 */
package com.galmelio.plus

suspend fun DualViewModel.saveDeferred(store: HookPolicyStore, sanitized: Set<String>): Boolean {
  val saved = store.save(sanitized)
  noteInvalidVersionRepairAfterCommit(store, saved)
  return saved
}
