/*
 * Exposes the activity's ViewModelStore as a zero-argument function, looked up again on every
 * invoke.
 */
package com.galmelio.plus

import androidx.activity.ComponentActivity

class ViewModelStoreProducer(private val activity: ComponentActivity) :
    kotlin.jvm.functions.Function0<androidx.lifecycle.ViewModelStore> {
    override fun invoke(): androidx.lifecycle.ViewModelStore = activity.viewModelStore
}
