/*
 * Immutable snapshot of the customize screen held by the store. It keeps the committed remote and
 * USB LED colors apart from the separate pending values, and both remote lookups always return a
 * state, filling gaps with defaults.
 */
package com.veltanix.manager.features.essential_customize.redux

import androidx.compose.ui.graphics.Color
import com.veltanix.manager.features.essential_customize.essentialSolidColorPresets
import com.veltanix.manager.features.essential_usb.EssentialReceiverState
import com.veltanix.manager.features.essential_usb.EssentialRemotePosition
import com.veltanix.manager.utils.State
import com.veltanix.sdk.product.essential.DeckId

data class EssentialCustomizeState(
    val receiver: EssentialReceiverState? = null,
    val remotes: Map<EssentialRemotePosition, EssentialCustomizeRemoteState> = emptyMap(),
    val usbLedColor: Color = essentialSolidColorPresets.first(),
    val pendingRemoteColors: Map<DeckId, List<Color>> = emptyMap(),
    val pendingUsbLedColor: Color? = null,
    val draggingDecks: Set<DeckId> = emptySet(),
    val isScreenOpen: Boolean = false,
) : State {
    /**
     * A missing position yields a default remote keyed by defaultDeckId(position), with
     * isAvailable and isPaired both false.
     */
    fun remote(position: EssentialRemotePosition) =
        remotes[position] ?: EssentialCustomizeRemoteState(defaultDeckId(position), position)

    /**
     * Scans the remotes one by one for the first with a matching deckId; if none matches, it
     * builds a default placed at defaultPosition(deckId).
     */
    fun remote(deckId: DeckId) =
        remotes.values.firstOrNull { it.deckId == deckId }
            ?: EssentialCustomizeRemoteState(deckId, defaultPosition(deckId))
}
