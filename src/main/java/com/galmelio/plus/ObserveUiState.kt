/*
 * Collects the ViewModel state indefinitely, mirrors each snapshot into the activity's fields and
 * views, and re-renders the list only when the draft or write phase differs from the last one
 * seen.
 */
package com.galmelio.plus

/**
 * Colector del estado del ViewModel: cada update repinta status + repair hint,
 * actualiza la lista cuando cambia el draft o la fase, el contador y el
 * diálogo de confirmación pendiente.
 */
suspend fun observeUiState(activity: PolicyActivity): Nothing {
    activity.vm.state.collect { s ->
        activity.policyDraftKnown = s.policyDraftKnown
        activity.applyStatus(s)
        activity.applyRepairHint(s)
        activity.phaseIsIdle = s.policyWritePhase == PolicyWritePhase.IDLE
        // Re-render sólo cuando cambia el draft o la fase.
        if (s.policyDraft != activity.lastSyncedDraft) {
            activity.lastSyncedDraft = s.policyDraft
            // Ticks get a mutable copy, so local edits don't alter the draft held as last synced.
            activity.ticks = s.policyDraft.toMutableSet()
            activity.renderList()
        }
        // Identity comparison; if the draft and phase both change in one update, the list renders
        // twice.
        if (s.policyWritePhase !== activity.lastPhase) {
            activity.lastPhase = s.policyWritePhase
            activity.renderList()
        }
        activity.updateCounter()
        // Sincroniza el diálogo de confirmación con la escritura pendiente;
        // los fallos se ignoran.
        try {
            activity.syncPolicyConfirmDialog(s.pendingPolicyWrite, s.policyWritePhase)
        } catch (_: Exception) {}
    }
    // collect de un StateFlow nunca retorna.
}
