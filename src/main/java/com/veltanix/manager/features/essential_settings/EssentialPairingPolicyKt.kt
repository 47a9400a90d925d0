/*
 * Renewal is allowed only with the receiver connected, no renewal already running, and either side
 * docked.
 */
package com.veltanix.manager.features.essential_settings

fun canRenewEssentialPairing(
    isReceiverConnected: Boolean,
    isLeftDocked: Boolean,
    isRightDocked: Boolean,
    isRenewing: Boolean,
): Boolean = isReceiverConnected && !isRenewing && (isLeftDocked || isRightDocked)
