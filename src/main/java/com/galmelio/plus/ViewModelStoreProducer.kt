/*
 * Exposes the activity's ViewModelStore as a zero-argument function, looked up again on every
 * invoke.
 */
package com.galmelio.plus

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProducer(private val activity: ComponentActivity) :
    () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
