/*
 * Builds view models for MainActivity, returning an injected test instance when present and
 * otherwise delegating to a newly built DualViewModelFactory.
 */
package com.galmelio.plus

/** Factory trả [MainActivity.testViewModel] khi được inject; nếu không thì dùng [DualViewModelFactory]. */
class MainActivityVmFactory(
    private val activity: MainActivity,
) : androidx.lifecycle.ViewModelProvider.Factory {
    override fun <T : androidx.lifecycle.ViewModel> create(modelClass: Class<T>): T {
        val vm = MainActivity.testViewModel
        // isAssignableFrom also matches supertypes, so a request for ViewModel itself gets the
        // injected instance too.
        if (vm != null && modelClass.isAssignableFrom(DualViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return vm as T
        }
        return DualViewModelFactory(
            activity.applicationContext,
            activity.packageName,
        ).create(modelClass)
    }
}
