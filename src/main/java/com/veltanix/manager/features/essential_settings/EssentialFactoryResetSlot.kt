/*
 * Pairs a remote position with a deck and an optional remote state as one immutable value with
 * generated equality and copy.
 */
package com.veltanix.manager.features.essential_settings

import com.veltanix.manager.features.essential_usb.EssentialRemotePosition
import com.veltanix.manager.features.essential_usb.EssentialRemoteState
import com.veltanix.sdk.product.essential.DeckId

data class EssentialFactoryResetSlot(
    val position: EssentialRemotePosition,
    val deck: DeckId,
    val remote: EssentialRemoteState?,
)
