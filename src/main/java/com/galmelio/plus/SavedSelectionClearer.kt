/*
 * Clears the selection store on each call and returns its Boolean outcome.
 */
package com.galmelio.plus

internal class SavedSelectionClearer(
    private val store: SelectionStore
) {
    suspend operator fun invoke(): Boolean {
        return store.clear()
    }
}
