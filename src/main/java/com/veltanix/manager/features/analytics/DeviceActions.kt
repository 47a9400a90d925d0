/*
 * Runs device actions (commands sent to a product) and reports their outcome to analytics as
 * "<family>_<action>_success" / "_error" events, as far as the action's tracking level asks.
 */
package com.veltanix.manager.features.analytics

import kotlinx.coroutines.CancellationException

/** Which outcomes of a device action are reported. */
enum class DeviceActionTracking { NONE, ALL, ERRORS_ONLY }

/** Link quality of a remote seen over the radio. */
data class RadioLink(val signalDb: Int, val qos: Int)

private val deviceActionAnalytics = AnalyticsManager()

/**
 * Runs [block] on [product] and returns its value as a Result; a missing product fails with
 * [notFoundMessage] and a thrown error becomes a failed Result.
 */
suspend fun <P : Any, T> runDeviceAction(
    product: P?,
    family: DeviceActionFamily,
    name: String,
    notFoundMessage: String,
    tracking: DeviceActionTracking,
    block: suspend (P) -> T,
): Result<T> = analyzeDeviceAction(family, name, tracking) {
    if (product == null) {
        Result.failure(IllegalStateException(notFoundMessage))
    } else {
        try {
            Result.success(block(product))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }
}

/** Runs [block] and reports its Result under [family] and [name] as [tracking] asks. */
suspend fun <T> analyzeDeviceAction(
    family: DeviceActionFamily,
    name: String,
    tracking: DeviceActionTracking,
    block: suspend () -> Result<T>,
): Result<T> {
    val result = block()
    val error = result.exceptionOrNull()
    when {
        tracking == DeviceActionTracking.NONE -> Unit
        error != null -> deviceActionAnalytics.logEvent(
            "${family.name}_${name}_error",
            mapOf("error" to error.toString().clipForAnalytics()),
        )
        tracking == DeviceActionTracking.ALL -> deviceActionAnalytics.logEvent("${family.name}_${name}_success")
    }
    return result
}
