package com.galmelio.plus

import kotlinx.coroutines.flow.FlowCollector

/**
 * Uses a Boolean flow only as a redraw signal; the emitted value is ignored and never reaches
 * render.
 */
class MainActivityRepairHintCollector(private val activity: MainActivity) : FlowCollector<Boolean>
{
  override suspend fun emit(value: Boolean) {
    // 每次发射都重新 render 最近一次的 UiState；还没有时取 vm 的当前状态。
    activity.render(activity.lastState ?: activity.vm.state.value)
  }
}
