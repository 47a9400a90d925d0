/*
 * Gives the mode-2 bootloader exit a Boolean-returning suspend signature; a thrown exception
 * propagates instead of producing false.
 */
package com.veltanix.manager.features.essential_recovery.redux

import com.veltanix.manager.features.essential_actions.exitBootloader
import com.veltanix.sdk.product.essential.EssentialReceiver

// Exits the bootloader with mode 2; the result of the call is ignored and true is returned.
internal suspend fun exitBootloaderTwo(receiver: EssentialReceiver): Boolean {
    receiver.exitBootloader(2)
    return true
}
