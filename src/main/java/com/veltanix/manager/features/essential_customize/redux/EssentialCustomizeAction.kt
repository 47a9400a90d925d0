/*
 * Lists every message the customize view model's dispatch accepts. These cover device snapshots,
 * user color choices for a deck's remote or the USB LED, and paired applied or failed outcomes for
 * each choice. They also include screen-open and drag flags and a saved-colors bundle.
 */
package com.veltanix.manager.features.essential_customize.redux

import androidx.compose.ui.graphics.Color
import com.veltanix.manager.features.essential_usb.EssentialReceiverState
import com.veltanix.manager.features.essential_usb.EssentialRemoteState
import com.veltanix.manager.utils.Action
import com.veltanix.sdk.product.essential.DeckId

sealed interface EssentialCustomizeAction : Action {
    /**
     * Each device slot is nullable, so one update can carry a receiver with one remote, both
     * remotes, or neither.
     */
    data class SetDeviceState(
        val receiver: EssentialReceiverState?,
        val leftRemote: EssentialRemoteState?,
        val rightRemote: EssentialRemoteState?,
    ) : EssentialCustomizeAction

    data class SelectRemoteColors(
        val deckId: DeckId,
        val colors: List<Color>,
    ) : EssentialCustomizeAction

    /**
     * Names only the target deck; the colors being copied travel with the action.
     */
    data class CopyRemoteColors(
        val targetDeckId: DeckId,
        val colors: List<Color>,
    ) : EssentialCustomizeAction

    data class RemoteColorsApplied(
        val deckId: DeckId,
        val colors: List<Color>,
    ) : EssentialCustomizeAction

    /**
     * Carries the same deck and color fields as RemoteColorsApplied, so both outcomes identify the
     * same request.
     */
    data class RemoteColorsFailed(
        val deckId: DeckId,
        val colors: List<Color>,
    ) : EssentialCustomizeAction

    data class SelectUsbLedColor(
        val color: Color,
    ) : EssentialCustomizeAction

    data class UsbLedColorApplied(
        val color: Color,
    ) : EssentialCustomizeAction

    data class UsbLedColorFailed(
        val color: Color,
    ) : EssentialCustomizeAction

    /**
     * Tracked per deck, so a drag on one deck's remote doesn't mark the other as active.
     */
    data class SetColorDragActive(
        val deckId: DeckId,
        val isActive: Boolean,
    ) : EssentialCustomizeAction

    data class SetScreenOpen(val isOpen: Boolean) : EssentialCustomizeAction

    /**
     * Remote colors are keyed by deck, and the LED color is nullable, so a save can hold remote
     * colors alone.
     */
    data class ColorsSaved(
        val remoteColors: Map<DeckId, List<Color>>,
        val usbLedColor: Color?,
    ) : EssentialCustomizeAction
}
