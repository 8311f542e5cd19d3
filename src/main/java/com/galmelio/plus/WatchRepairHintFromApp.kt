/*
 * Feeds every value emitted by the view model's repair-hint flow into MainActivityOnCreate21Collector.
 */
package com.galmelio.plus

suspend fun watchRepairHintFromApp(activity: MainActivity) {
    activity.vm.repairHintFromApp.collect(MainActivityOnCreate21Collector(activity))
}
