/*
 * Hands the activity's default ViewModelProvider.Factory to callers that expect a zero-argument
 * function, reading it on each invoke.
 */
package com.galmelio.plus

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class ViewModelFactoryProducer(private val activity: ComponentActivity) :
    () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory =
        activity.defaultViewModelProviderFactory
}
