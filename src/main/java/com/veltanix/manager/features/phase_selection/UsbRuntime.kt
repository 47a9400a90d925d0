/*
 * The app's USB host: the SDK engine that the product registries discover devices on, and the
 * recovery of a receiver whose connection went stale (mounted, but no longer answering).
 */
package com.veltanix.manager.features.phase_selection

import com.veltanix.logger.Logger
import com.veltanix.sdk.product.essential.EssentialReceiver
import com.veltanix.sdk.usb.core.UsbEngine

class UsbRuntime(val engine: UsbEngine = UsbEngine()) {
    /** Resets the USB port of [receiver], so it enumerates and opens again. */
    fun recoverStaleConnection(receiver: EssentialReceiver) {
        val device = receiver.mountedDevice().value ?: return
        Logger.warn("USB connection of receiver ${device.serialNumber} went stale; resetting its port")
        engine.resetPort(device)
    }
}
