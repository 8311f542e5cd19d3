/*
 * Renders each UiState that the view model's state flow emits, suspending while the collection
 * runs.
 */
package com.galmelio.plus

class MainActivityStateRenderer(private val activity: MainActivity)
{
  suspend fun invoke()
  {
    activity.vm.state.collect { state: UiState -> activity.render(state) }
  }
}
