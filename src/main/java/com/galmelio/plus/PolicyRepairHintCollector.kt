/*
 * The emitted Boolean itself is unused; failures while applying the hint are swallowed so
 * collection continues.
 */
package com.galmelio.plus

import kotlinx.coroutines.flow.FlowCollector

// Ante cada valor emitido, repinta el repair hint con el estado actual del VM.
class PolicyRepairHintCollector(private val activity: PolicyActivity) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        try { activity.applyRepairHint(activity.vm.state.value) } catch (_: Exception) {}
    }
}
