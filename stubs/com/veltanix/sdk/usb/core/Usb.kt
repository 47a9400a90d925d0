/*
 * Replacement for the maker's USB core (not rebuilt). The engine lists the attached devices; in this
 * program they come from the simulated bus of SimulatedReceiver, which stands in for real USB.
 */
package com.veltanix.sdk.usb.core

import com.veltanix.sdk.product.essential.sim.SimulatedReceiver
import kotlinx.coroutines.flow.StateFlow

/** One request packet to the device and its answer; null means the device did not answer. */
fun interface UsbLink {
    fun transfer(request: ByteArray): ByteArray?
}

/** An enumerated USB device: its descriptor, the hub ports it sits on, and its link. */
class UsbDevice(
    val vendorId: Int,
    val productId: Int,
    val serialNumber: String,
    val productName: String?,
    /** bcdDevice word of the descriptor. */
    val bcdDevice: Short,
    /** True when the device enumerates with its DFU (bootloader) interface. */
    val isDfu: Boolean,
    private val ports: List<UShort>,
    val link: UsbLink,
) {
    fun portNumbers(): List<UShort> = ports
}

/** The handle on an opened device; closed once the device goes away. */
class OpenedUsbDevice(val device: UsbDevice) {
    @Volatile
    var isClosed: Boolean = false
        internal set
}

/** The USB host engine over the simulated bus: the attached devices, and port resets. */
class UsbEngine {
    val devices: StateFlow<List<UsbDevice>> = SimulatedReceiver.bus

    /** Resets the port of [device], which then enumerates again. */
    fun resetPort(device: UsbDevice) = SimulatedReceiver.resetPort(device)
}
