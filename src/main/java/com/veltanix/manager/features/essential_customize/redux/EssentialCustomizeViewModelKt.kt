/*
 * Small state helpers used by the reducer. They clear pending colors after a failure only while
 * these still match, ignore USB LED picks unless a receiver is connected, and track which decks
 * are mid-drag.
 */
@file:JvmName("EssentialCustomizeViewModelKt")

package com.veltanix.manager.features.essential_customize.redux

import androidx.compose.ui.graphics.Color
import com.veltanix.sdk.product.essential.DeckId

fun EssentialCustomizeState.withFailedRemoteColors(deckId: DeckId, colors: List<Color>): EssentialCustomizeState {
    return copy(
        pendingRemoteColors = pendingRemoteColors.withoutSettled(deckId, colors),
    )
}

fun EssentialCustomizeState.withSelectedUsbLedColor(color: Color): EssentialCustomizeState {
    // A null receiver also counts as not connected, because the check compares with true.
    return if (receiver?.isConnected != true) {
        this
    } else {
        copy(
            usbLedColor = color,
            pendingUsbLedColor = color,
        )
    }
}

fun EssentialCustomizeState.withFailedUsbLedColor(color: Color): EssentialCustomizeState {
    // If the user has picked another color since, the pending value differs and is kept.
    return copy(
        pendingUsbLedColor = pendingUsbLedColor?.takeUnless { it == color },
    )
}

fun EssentialCustomizeState.withColorDrag(deckId: DeckId, isActive: Boolean): EssentialCustomizeState {
    return copy(
        draggingDecks = if (isActive) draggingDecks + deckId else draggingDecks - deckId,
    )
}

// Drops the pending entry for the deck only when it still holds exactly these colors.
internal fun Map<DeckId, List<Color>>.withoutSettled(
    deckId: DeckId,
    colors: List<Color>,
): Map<DeckId, List<Color>> {
    // Example: {A:[red], B:[blue]} with (A,[red]) gives {B:[blue]}; with (A,[green]) or a deck
    // that has no entry, the map comes back unchanged.
    return if (this[deckId] == colors) minus(deckId) else this
}
