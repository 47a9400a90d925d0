/*
 * Runs a middleware device operation and passes its result through resultWithAnalytics with the
 * run's event type and properties. On failure it logs the error with the run's label, then returns
 * the result.
 */
package com.veltanix.manager.features.essential_settings.redux

import com.veltanix.logger.Logger
import com.veltanix.manager.features.analytics.resultWithAnalytics

internal suspend fun EssentialSettingsMiddleware.launchDeviceOperationResult(
    run: EssentialSettingsMiddleware.DeviceOperationRun,
): Result<Unit> {
    val result = runDeviceOperation(run)

    return resultWithAnalytics(
        result = result,
        analytics = analyticsManager,
        eventType = run.eventType,
        properties = run.properties,
    ).onFailure { error ->
        Logger.error("Essential ${run.label} failed", error)
    }
}
