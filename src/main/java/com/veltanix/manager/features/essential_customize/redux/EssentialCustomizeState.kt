/*
 * Immutable snapshot of the customize screen held by the store. It keeps the committed remote and
 * USB LED colors apart from the separate pending values, and both remote lookups always return a
 * state, filling gaps with defaults.
 *
 * Also merges the receiver and remote reports from USB into the customize state, keeping exactly one
 * remote entry per position and choosing which LED colors each entry shows. withDeviceState
 * resolves each position's deck, finds a matching cached entry, and keeps the colors the user has
 * chosen but not yet sent ahead of the reported ones. preferredThemeColor then reads the resulting
 * remotes to pick a visible color.
 */
package com.veltanix.manager.features.essential_customize.redux

import androidx.compose.ui.graphics.Color
import com.veltanix.manager.features.essential_customize.EssentialSolidColorPresets
import com.veltanix.manager.features.essential_customize.toEssentialLedPreviewColors
import com.veltanix.manager.features.essential_usb.EssentialReceiverState
import com.veltanix.manager.features.essential_usb.EssentialRemotePosition
import com.veltanix.manager.features.essential_usb.EssentialRemoteState
import com.veltanix.manager.utils.State
import com.veltanix.sdk.product.essential.DeckId

data class EssentialCustomizeState(
    val receiver: EssentialReceiverState? = null,
    val remotes: Map<EssentialRemotePosition, EssentialCustomizeRemoteState> = emptyMap(),
    val usbLedColor: Color = EssentialSolidColorPresets.first(),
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
        remotes[position] ?: EssentialCustomizeRemoteState(position.defaultDeckId(), position)

    /**
     * Scans the remotes one by one for the first with a matching deckId; if none matches, it
     * builds a default placed at defaultPosition(deckId).
     */
    fun remote(deckId: DeckId) =
        remotes.values.firstOrNull { it.deckId == deckId }
            ?: EssentialCustomizeRemoteState(deckId, deckId.defaultPosition())
}

internal fun EssentialCustomizeState.withDeviceState(
    receiver: EssentialReceiverState?,
    leftRemote: EssentialRemoteState?,
    rightRemote: EssentialRemoteState?,
): EssentialCustomizeState {
    // If both reports carry the same position, associateBy keeps the later one, so the right
    // remote wins.
    val usbRemotesByPosition = listOfNotNull(leftRemote, rightRemote).associateBy { it.position }
    val cachedRemotesByDeckId = remotes.values.associateBy { it.deckId }
    // A transparent or all-black receiver color counts as absent, so it cannot overwrite the
    // current USB LED color.
    val backendLedColor = receiver?.backLedColor?.takeIf { it.isVisibleLedColor() }
    val nextRemotes = EssentialRemotePosition.entries.associateWith { position ->
        val remote = usbRemotesByPosition[position]
        // Deck precedence is the reported deck, then the deck already stored at this position,
        // then LEFT to A and RIGHT to B.
        val deckId = remote?.deck ?: remotes[position]?.deckId ?: position.defaultDeckId()
        // Falling back to lookup by deck lets colors follow a remote that changes sides: deck B
        // cached at RIGHT but now reported at LEFT still finds its colors.
        val cachedRemote = remotes[position]
            ?.takeIf { it.deckId == deckId }
            ?: cachedRemotesByDeckId[deckId]
        EssentialCustomizeRemoteState(
            deckId = deckId,
            position = position,
            // Pending colors win over reported LEDs, then cached colors, then a default preset.
            colors = pendingRemoteColors[deckId]
                ?: remote?.ledColors?.takeIf { it.isNotEmpty() }
                ?: cachedRemote?.colors
                ?: List(4) { EssentialSolidColorPresets.first() },
            isAvailable = remote?.canCustomizeLed == true,
            hasPresence = remote?.hasRemotePresence == true,
            isPaired = remote?.isPaired == true,
        )
    }

    // The USB LED color follows the same precedence: pending, then a visible reported color, then
    // the previous value.
    return copy(
        receiver = receiver,
        remotes = nextRemotes,
        usbLedColor = pendingUsbLedColor ?: backendLedColor ?: usbLedColor,
    )
}

private fun EssentialRemotePosition.defaultDeckId(): DeckId = when (this) {
    EssentialRemotePosition.LEFT -> DeckId.A
    EssentialRemotePosition.RIGHT -> DeckId.B
}

private fun DeckId.defaultPosition(): EssentialRemotePosition = when (this) {
    DeckId.A -> EssentialRemotePosition.LEFT
    DeckId.B -> EssentialRemotePosition.RIGHT
}

/**
 * A remote still in its missing-remote grace period counts as present but cannot be customized.
 */
private val EssentialRemoteState.canCustomizeLed: Boolean
    get() = !isMissingRemoteGrace && hasRemotePresence

private val EssentialRemoteState.hasRemotePresence: Boolean
    get() = isDocked || isCalibrating || isDetectedByReceiver

/**
 * LEFT is checked before RIGHT, and the result is null when no displayable remote has a visible
 * color.
 */
internal fun EssentialCustomizeState.preferredThemeColor(): Color? = listOf(
    EssentialRemotePosition.LEFT,
    EssentialRemotePosition.RIGHT,
)
    .asSequence()
    .map { position -> remote(position) }
    .filter { remote -> remote.canDisplayColors }
    .flatMap { remote -> remote.colors.toEssentialLedPreviewColors().asSequence() }
    .firstOrNull { it.isVisibleLedColor() }

private fun Color.isVisibleLedColor(): Boolean =
    alpha > 0f && (red > 0f || green > 0f || blue > 0f)
