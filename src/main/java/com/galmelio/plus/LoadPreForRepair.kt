package com.galmelio.plus

/** Initial re-read for repair path. */
suspend fun loadPreForRepair(store: HookPolicyStore): LoadResult =
    store.loadForRepair()
