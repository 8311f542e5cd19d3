/*
 * Reads the hook policy store's load result directly, without suspending.
 */
package com.galmelio.plus

fun loadPreJob(store: HookPolicyStore): LoadResult = store.loadResult()
