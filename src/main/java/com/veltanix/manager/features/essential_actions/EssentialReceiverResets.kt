/*
 * Runs reset-style control operations on an Essential receiver and then always waits a fixed time
 * before returning. The public reboot and reset functions differ only in which operation factory
 * they pass to sendAndSettle. sendAndSettle sends the operation inside an analyzeEssentialAction
 * block. A lost reply does not make the call fail, and a coroutine cancellation still propagates.
 */
package com.veltanix.manager.features.essential_actions

import com.veltanix.logger.Logger
import com.veltanix.manager.features.analytics.DeviceActionTracking
import com.veltanix.sdk.product.essential.EssentialReceiver
import com.veltanix.sdk.product.operations.Operation
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay

/**
 * Adds five seconds to every call that finds a receiver, whether the operation was answered or
 * not.
 */
private val DEVICE_SETTLE_DELAY = 5.seconds

/**
 * Reboots an Essential receiver at [destination] via `resetDeviceOperation`,
 * then waits for the device to settle.
 */
suspend fun EssentialReceiver.rebootDevice(destination: Int): Result<Unit> =
    sendAndSettle("rebootDevice", destination) { receiver, id ->
        receiver.resetDeviceOperation(destination = id)
    }

/**
 * Resets a receiver's settings via `resetRegistersOperation`, then waits for
 * the device to settle.
 */
suspend fun EssentialReceiver.resetSettings(destination: Int): Result<Unit> =
    sendAndSettle("resetSettings", destination) { receiver, id ->
        receiver.resetRegistersOperation(destination = id)
    }

/**
 * Sends a device-reset control op and then *always* holds the call open for
 * [DEVICE_SETTLE_DELAY], even on success.
 */
private suspend fun EssentialReceiver.sendAndSettle(
    name: String,
    destination: Int,
    createOperation: (receiver: EssentialReceiver, destination: Int) -> Operation<EssentialReceiver, Unit>,
): Result<Unit> = analyzeEssentialAction(name, tracking = DeviceActionTracking.ERRORS_ONLY) {
    // Inside the block the receiver may be null. This early return is the only failure result, and
    // it skips the settle delay.
    val receiver = this ?: return@analyzeEssentialAction Result.failure(Exception("Essential receiver not found"))

    runCatching {
        // getOrThrow turns a failed Result into an exception, so failed results and thrown errors
        // both reach the same onFailure handler.
        receiver.executeStoryAction { createOperation(this, destination) }.getOrThrow()
    }.onFailure { error ->
        if (error is CancellationException) throw error
        // A failed or missing reply is only logged; the call still succeeds.
        Logger.warn("Essential $name of destination $destination went unanswered: ${error.message}")
    }

    // Give the device time to settle before the caller continues.
    delay(DEVICE_SETTLE_DELAY)

    // Once a receiver exists this is the only outcome, so the result alone does not show whether
    // the device replied.
    Result.success(Unit)
}
