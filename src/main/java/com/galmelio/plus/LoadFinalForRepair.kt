package com.galmelio.plus

/** Final re-read for repair path. */
suspend fun loadFinalForRepair(store: HookPolicyStore): LoadResult =
    store.loadForRepair()
