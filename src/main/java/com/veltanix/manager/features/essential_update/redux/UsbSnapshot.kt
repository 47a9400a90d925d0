/*
 * As a data class, equality is structural over all four fields, which the snapshot deduplication
 * and LED-free comparison depend on.
 */
package com.veltanix.manager.features.essential_update.redux

import com.veltanix.manager.features.essential_usb.EssentialReceiverState
import com.veltanix.manager.features.essential_usb.EssentialRemoteState

internal data class UsbSnapshot(
  val receiver: EssentialReceiverState?,
  val left: EssentialRemoteState?,
  val right: EssentialRemoteState?,
  val fakeAvailable: Boolean,
)
