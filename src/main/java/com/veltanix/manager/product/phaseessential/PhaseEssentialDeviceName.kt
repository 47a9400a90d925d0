/*
 * Reads and writes the device name of an Essential receiver for a selection entry. Both methods
 * act only when the entry's underlying product is an EssentialReceiver. write calls
 * setEssentialDeviceName and, on success, passes the new name to EssentialUsbService keyed by the
 * entry's serial number.
 */
package com.veltanix.manager.product.phaseessential

import com.veltanix.manager.features.essential_actions.getEssentialDeviceName
import com.veltanix.manager.features.essential_actions.setEssentialDeviceName
import com.veltanix.manager.features.essential_usb.EssentialUsbService
import com.veltanix.manager.features.phase_device_name.DeviceNameAccess
import com.veltanix.manager.features.phase_selection.PhaseSelectionService
import com.veltanix.manager.product.ProductFamily
import com.veltanix.sdk.product.essential.EssentialReceiver

/**
 * Essential's device-name read/write. A successful write is mirrored through
 * [EssentialUsbService] so the state flow stays consistent.
 */
class PhaseEssentialDeviceName(
  private val essentialUsbService: EssentialUsbService,
) : DeviceNameAccess {
  override val family: ProductFamily = PhaseEssential

  override suspend fun read(entry: PhaseSelectionService.Entry): String? {
    // An entry that is not a receiver and a failed read both yield null. The failure's cause is
    // dropped by getOrNull.
    val receiver = entry.underlyingProduct as? EssentialReceiver ?: return null
    return receiver.getEssentialDeviceName().getOrNull()
  }

  override suspend fun write(entry: PhaseSelectionService.Entry, name: String): Result<Unit> {
    // An entry that is not a receiver is reported as a success with nothing written.
    val receiver = entry.underlyingProduct as? EssentialReceiver
      ?: return Result.success(Unit)
    return receiver.setEssentialDeviceName(name).also { result ->
      if (result.isSuccess) {
        // This runs only after a successful write, so the service's state is not updated with a
        // name the receiver rejected. The original Result is returned unchanged either way.
        essentialUsbService.updateReceiverName(entry.serialNumber, name)
      }
    }
  }
}
