/*
 * Names what a device operation acts on: the receiver itself, or the remote at one position.
 */
package com.veltanix.manager.features.essential_settings

import com.veltanix.manager.features.essential_usb.EssentialRemotePosition

sealed interface EssentialDeviceTarget {
    data object Receiver : EssentialDeviceTarget
    data class Remote(val position: EssentialRemotePosition) : EssentialDeviceTarget
}
