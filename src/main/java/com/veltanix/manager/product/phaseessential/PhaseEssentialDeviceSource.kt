/*
 * Turns Essential receivers found over USB into entries for the phase selection service. The
 * registry is built on the USB runtime's engine with a five-minute duration and runs between start
 * and stop. toEntry reads the receiver's info and uses the family display name when the receiver
 * reports no name. It gets the serial from recoverEssentialMwmSerial, which may query the
 * receiver's General Status, so toEntry suspends.
 */
package com.veltanix.manager.product.phaseessential

import com.veltanix.logger.Logger
import com.veltanix.manager.features.essential_actions.getGeneralStatus
import com.veltanix.manager.features.essential_usb.asValidEssentialMwmSerial
import com.veltanix.manager.features.phase_selection.PhaseSelectionService
import com.veltanix.manager.features.phase_selection.UsbRuntime
import com.veltanix.manager.product.ProductDeviceSource
import com.veltanix.manager.product.ProductFamily
import com.veltanix.sdk.product.essential.EssentialReceiver
import com.veltanix.sdk.product.essential.EssentialReceiverRegistry
import kotlin.time.Duration.Companion.minutes

class PhaseEssentialDeviceSource(
    usb: UsbRuntime,
) : ProductDeviceSource<EssentialReceiver> {
    override val family: ProductFamily
        get() = PhaseEssential
    override val registry = EssentialReceiverRegistry(
        usb.engine,
        5.minutes,
    )

    fun start() = registry.start()
    fun stop() = registry.stop()

    override suspend fun toEntry(product: EssentialReceiver): PhaseSelectionService.Entry {
        val info = product.infos()
        val usbSerial = info.serialNumber
        val serial = recoverEssentialMwmSerial(product, usbSerial)
        val name = info.name ?: PhaseEssential.displayName
        // The same name fills both of the first two fields, and the live receiver travels with the
        // entry.
        return PhaseSelectionService.Entry(
            name,
            name,
            serial.orEmpty(),
            PhaseEssential,
            product,
        )
    }

    // Prefers a valid USB serial, otherwise tries the MWM serial reported by General Status.
    private suspend fun recoverEssentialMwmSerial(
        receiver: EssentialReceiver,
        usbSerial: String?,
    ): String? {
        // A USB serial that passes validation is returned at once, with no General Status request.
        asValidEssentialMwmSerial(usbSerial)?.let { return it }

        val recoveredSerial = asValidEssentialMwmSerial(
            receiver.getGeneralStatus().getOrNull()?.mwmSerial,
        )
        // A failed or empty General Status read gives null here. The code then falls through to
        // the raw USB serial, which may itself be null or invalid.
        if (recoveredSerial != null) {
            Logger.warn(
                "Recovered Essential MWM serial '$recoveredSerial' from General Status after USB " +
                    "serial '$usbSerial'",
            )
            return recoveredSerial
        }

        Logger.warn("Using Essential USB serial '$usbSerial' while waiting for a valid MWM serial")
        return usbSerial
    }
}
