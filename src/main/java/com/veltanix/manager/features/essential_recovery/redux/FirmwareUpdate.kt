/*
 * Flashes a bundle's STM and NRF firmware onto a receiver, reporting progress to the next
 * middleware step and operation logs to the recovery middleware.
 */
package com.veltanix.manager.features.essential_recovery.redux

import com.veltanix.manager.features.essential_actions.updateFirmwares
import com.veltanix.manager.features.essential_update.EssentialFirmwareBundle
import com.veltanix.manager.utils.Middleware
import com.veltanix.sdk.product.essential.EssentialReceiver

/**
 * Returns the Result of updateFirmwares unchanged; as a context extension, its progress callback
 * can call next directly.
 */
internal suspend fun Middleware.Context<EssentialRecoveryAction, Any?>.flashFirmwareBundle(
    receiver: EssentialReceiver,
    bundle: EssentialFirmwareBundle,
    middleware: EssentialRecoveryMiddleware,
): Result<Unit> =
    receiver.updateFirmwares(
        stm = bundle.stm,
        nrf = bundle.nrf,
        onProgress = { p -> next(EssentialRecoveryAction.RepairProgress(progress = p)) },
        logOperation = middleware::logRepairOperation,
    )
