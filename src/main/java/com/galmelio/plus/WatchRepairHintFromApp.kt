/*
 * Feeds every value emitted by the view model's repair-hint flow into MainActivityRepairHintCollector.
 */
package com.galmelio.plus

suspend fun watchRepairHintFromApp(activity: MainActivity) {
    activity.vm.repairHintFromApp.collect(MainActivityRepairHintCollector(activity))
}
