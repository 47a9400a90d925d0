/*
 * Holds one remote's customize state, with four color slots that all start at the first solid
 * preset.
 */
package com.veltanix.manager.features.essential_customize.redux

import androidx.compose.ui.graphics.Color
import com.veltanix.manager.features.essential_customize.EssentialSolidColorPresets
import com.veltanix.manager.features.essential_usb.EssentialRemotePosition
import com.veltanix.sdk.product.essential.DeckId

data class EssentialCustomizeRemoteState(
    val deckId: DeckId,
    private val position: EssentialRemotePosition,
    val colors: List<Color> = List(4) { EssentialSolidColorPresets.first() },
    val isAvailable: Boolean = false,
    private val hasPresence: Boolean = false,
    val isPaired: Boolean = false,
) {
    // Editing needs the remote to be available and paired, but display needs only presence and
    // pairing, so a paired remote with presence that is not available can show its colors without
    // allowing edits.
    val canEditColors get() = isAvailable && isPaired

    val canDisplayColors get() = hasPresence && isPaired
}
