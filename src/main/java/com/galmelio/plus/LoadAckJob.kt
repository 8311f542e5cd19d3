/*
 * Reads the hook policy store's load result directly, without suspending.
 */
package com.galmelio.plus

fun loadAckJob(store: HookPolicyStore): LoadResult = store.loadResult()
