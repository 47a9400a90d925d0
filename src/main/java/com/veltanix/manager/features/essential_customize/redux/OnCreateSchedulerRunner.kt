/*
 * Runs the shared LED write scheduler's loop, which returns Nothing, so it ends only by
 * cancellation or exception.
 */
package com.veltanix.manager.features.essential_customize.redux

internal class OnCreateSchedulerRunner(
    private val scheduler: EssentialLedWriteScheduler<
        EssentialCustomizeApplyColorsOnDeviceEnhancer.LedTarget,
        EssentialCustomizeApplyColorsOnDeviceEnhancer.LedRequest,
        >,
) {
    suspend fun runScheduler(): Nothing = scheduler.run()
}
