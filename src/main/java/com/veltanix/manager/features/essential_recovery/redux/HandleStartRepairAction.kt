/*
 * Runs an Essential firmware repair as one middleware step, turning any failure except
 * cancellation into a logged RepairFailed action that carries the receiver's serial.
 */
package com.veltanix.manager.features.essential_recovery.redux

import com.veltanix.logger.Logger
import com.veltanix.manager.utils.Middleware
import java.util.concurrent.CancellationException

internal suspend fun handleStartRepairAction(
    context: Middleware.Context<EssentialRecoveryAction, Any?>,
    middleware: EssentialRecoveryMiddleware,
) {
    // Made before the try so the catch block can hand whatever the repair recorded to
    // logRepairError.
    val report = EssentialRecoveryMiddleware.RepairReport()

    try {
        // Report that the repair has started, with no progress value yet
        context.next(EssentialRecoveryAction.RepairProgress(progress = null))

        // When no receiver is found, this throws and takes the same catch path as any other
        // failure.
        val receiver =
            middleware.resolveRepairReceiver()
                ?: throw RecoveryException(RepairFailureReason.NO_RECEIVER)

        // Run the repair while the USB service holds the firmware repair
        // and phase auto-selection is paused.
        middleware.essentialUsbService.holdingFirmwareRepair {
            middleware.phaseSelectionService.withAutoSelectionPaused {
                middleware.repair(context, receiver, report)
            }
        }
    } catch (th: Throwable) {
        // Cancellation is passed on instead of being reported as a failed repair.
        if (th is CancellationException) throw th

        Logger.error("Error while recovering Essential firmware", th)
        middleware.logRepairError(th, report)
        // Uses "no serial" when the receiver state or its serial number is null.
        val serial = middleware.essentialUsbService.receiverState().value?.serialNumber ?: "no serial"
        context.next(EssentialRecoveryAction.RepairFailed(serialNumber = serial))
    }
}
