/*
 * Gives the mode-3 bootloader exit a Boolean-returning suspend signature; a thrown exception
 * propagates instead of producing false.
 */
package com.veltanix.manager.features.essential_recovery.redux

import com.veltanix.manager.features.essential_actions.exitBootloader
import com.veltanix.sdk.product.essential.EssentialReceiver

// Exits the bootloader with mode 3; the result of the call is ignored and true is returned.
internal suspend fun exitBootloaderThree(receiver: EssentialReceiver): Boolean {
    receiver.exitBootloader(3)
    return true
}
