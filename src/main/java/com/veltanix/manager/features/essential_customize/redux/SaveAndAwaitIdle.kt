/*
 * Requests a save from the LED write scheduler, then suspends until the scheduler reports that it
 * is idle.
 */
package com.veltanix.manager.features.essential_customize.redux

private suspend fun saveAndAwaitIdle(
    scheduler: EssentialLedWriteScheduler<
        EssentialCustomizeApplyColorsOnDeviceEnhancer.LedTarget,
        EssentialCustomizeApplyColorsOnDeviceEnhancer.LedRequest,
    >,
) {
    scheduler.requestSave()
    scheduler.awaitIdle()
}
