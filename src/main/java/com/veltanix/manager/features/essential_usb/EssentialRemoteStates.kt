/*
 * Pairs the left and right remote states, with a missing side left null.
 */
package com.veltanix.manager.features.essential_usb

data class EssentialRemoteStates(
    val left: EssentialRemoteState? = null,
    val right: EssentialRemoteState? = null,
)
