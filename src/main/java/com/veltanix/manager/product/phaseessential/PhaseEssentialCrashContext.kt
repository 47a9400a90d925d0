/*
 * Adds Essential receiver and remote state to crash reports for the Essential product family.
 * changes merges the receiver and the two remote state flows from EssentialUsbService into one
 * stream that emits whenever any of them emits. selectedDeviceContext reads their current values
 * at call time and flattens them into a key/value map.
 */
package com.veltanix.manager.product.phaseessential

import com.veltanix.manager.features.app_crash_handler.CrashContextContributor
import com.veltanix.manager.features.essential_usb.EssentialUsbService
import com.veltanix.manager.features.phase_selection.PhaseSelectionService
import com.veltanix.manager.product.ProductFamily
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.merge

/**
 * Essential's per-family crash-report enrichment.
 */
class PhaseEssentialCrashContext(
  private val essentialUsbService: EssentialUsbService,
) : CrashContextContributor {
  override val family: ProductFamily = PhaseEssential

  /**
   * merge only interleaves the three streams without combining them, so each emission carries one
   * kind of state and the element type widens to Any?.
   */
  override val changes: Flow<Any?> =
    merge(
      essentialUsbService.receiverState(),
      essentialUsbService.remoteLeftState(),
      essentialUsbService.remoteRightState(),
    )

  override fun selectedDeviceContext(
    entry: PhaseSelectionService.Entry,
    fallbackConnected: Boolean,
    fallbackFirmware: String,
  ): Map<String, Any> =
    buildMap {
      // The three values are read one after another, so they need not come from the same instant.
      val recv = essentialUsbService.receiverState().value
      val left = essentialUsbService.remoteLeftState().value
      val right = essentialUsbService.remoteRightState().value

      // Only the receiver's connection falls back to the caller's value. For example, a null
      // receiver state with fallbackConnected false records false.
      put("receiver_connected", recv?.isConnected ?: fallbackConnected)

      // A null remote state puts the string "unknown" in every field for that remote. Keys can
      // therefore hold either Booleans or Strings, which is why the map's value type is Any.
      put("left_remote_serial_number", left?.serialNumber ?: "unknown")
      put("left_remote_firmware", left?.version ?: "unknown")
      put("left_remote_paired", left?.isPaired ?: "unknown")
      put("left_remote_connected", left?.isDetectedByReceiver ?: "unknown")

      put("right_remote_serial_number", right?.serialNumber ?: "unknown")
      put("right_remote_firmware", right?.version ?: "unknown")
      put("right_remote_paired", right?.isPaired ?: "unknown")
      put("right_remote_connected", right?.isDetectedByReceiver ?: "unknown")
    }
}
