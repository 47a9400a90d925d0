/*
 * Reports whether the receiver is connected and treats a null state as disconnected.
 */
package com.veltanix.manager.features.essential_settings.redux

import com.veltanix.manager.features.essential_usb.EssentialReceiverState

internal fun isReceiverConnected(
    receiverState: EssentialReceiverState?,
): Boolean {
    return receiverState?.isConnected ?: false
}
