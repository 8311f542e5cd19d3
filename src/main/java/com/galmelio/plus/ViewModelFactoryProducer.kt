/*
 * Hands the activity's default ViewModelProvider.Factory to callers that expect a zero-argument
 * function, reading it on each invoke.
 */
package com.galmelio.plus

import androidx.activity.ComponentActivity

class ViewModelFactoryProducer(private val activity: ComponentActivity) :
    kotlin.jvm.functions.Function0<androidx.lifecycle.ViewModelProvider.Factory> {
    override fun invoke(): androidx.lifecycle.ViewModelProvider.Factory =
        activity.defaultViewModelProviderFactory
}
