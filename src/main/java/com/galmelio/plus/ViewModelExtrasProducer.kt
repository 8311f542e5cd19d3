/*
 * Supplies CreationExtras for view model creation, preferring the caller's producer and falling
 * back to the activity's defaults when none was given.
 */
package com.galmelio.plus

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class ViewModelExtrasProducer(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity,
) : () -> CreationExtras {
    /**
     * The producer runs on every invoke, and its result is not kept.
     */
    override fun invoke(): CreationExtras =
        extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
