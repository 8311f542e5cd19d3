/*
 * Supplies CreationExtras for view model creation, preferring the caller's producer and falling
 * back to the activity's defaults when none was given.
 */
package com.galmelio.plus

import androidx.activity.ComponentActivity

class ViewModelExtrasProducer(
    private val extrasProducer: (() -> androidx.lifecycle.viewmodel.CreationExtras)?,
    private val activity: ComponentActivity,
) : kotlin.jvm.functions.Function0<androidx.lifecycle.viewmodel.CreationExtras> {
    /**
     * The producer runs on every invoke, and its result is not kept.
     */
    override fun invoke(): androidx.lifecycle.viewmodel.CreationExtras =
        extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
