/*
 * Suspends the caller until the shared LED write scheduler finishes flushing whatever it still
 * holds.
 */
package com.veltanix.manager.features.essential_customize.redux

internal class OnDestroyFlushRunner(
    private val scheduler: EssentialLedWriteScheduler<
        EssentialCustomizeApplyColorsOnDeviceEnhancer.LedTarget,
        EssentialCustomizeApplyColorsOnDeviceEnhancer.LedRequest,
        >,
) {
    suspend fun flush() {
        scheduler.flush()
    }
}
