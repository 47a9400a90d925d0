/*
 * Holds the customize screen's state for a receiver and its two remotes. The state starts from the
 * USB service's current receiver and remote values and then changes only through reduce. Picking
 * colors updates the shown colors and records them as pending, per deck or for the USB LED. Later
 * applied or failed actions clear that pending entry only when it still matches the colors they
 * carry, so a stale result never clears a newer pick. On failure, the state is also rebuilt from
 * the service's live values.
 */
package com.veltanix.manager.features.essential_customize.redux

import androidx.compose.ui.graphics.Color
import com.veltanix.manager.features.analytics.AnalyticsManager
import com.veltanix.manager.features.app_exit.PendingDeviceSaves
import com.veltanix.manager.features.app_theme.AppThemeService
import com.veltanix.manager.features.essential_usb.EssentialRemotePosition
import com.veltanix.manager.features.essential_usb.EssentialUsbService
import com.veltanix.manager.utils.ReduxViewModel
import com.veltanix.sdk.product.essential.DeckId
import kotlinx.coroutines.CoroutineScope

class EssentialCustomizeViewModel(
    private val essentialUsbService: EssentialUsbService,
    appThemeService: AppThemeService,
    analyticsManager: AnalyticsManager,
    pendingDeviceSaves: PendingDeviceSaves,
    appScope: CoroutineScope,
) : ReduxViewModel<
    EssentialCustomizeState,
    EssentialCustomizeAction,
    Any,
    >(
    initialState = essentialUsbService.remoteStates().value.let { remoteStates ->
        EssentialCustomizeState().withDeviceState(
            essentialUsbService.receiverState().value,
            remoteStates.left,
            remoteStates.right,
        )
    },
    middlewaresProvider = {
        listOf(EssentialCustomizeAnalyticsMiddleware(appScope, analyticsManager))
    },
    enhancers = listOf(
        EssentialCustomizeDeviceEnhancer(essentialUsbService),
        EssentialCustomizeThemeEnhancer(appThemeService),
        EssentialCustomizeApplyColorsOnDeviceEnhancer(essentialUsbService, pendingDeviceSaves, appScope),
    ),
) {
    // Each branch builds the next state from currentState as a copy, or returns currentState
    // itself when nothing changes, as for ColorsSaved.
    override fun reduce(action: EssentialCustomizeAction): EssentialCustomizeState {
        // Select and Copy differ only in which deck id is written. Example for Applied: pending A
        // is [red], the user then picks [green], and then Applied(A,[red]) arrives; withoutSettled
        // sees [green] != [red] and keeps the newer entry. The failed branches first drop the
        // matching pending entry and then rebuild from the service's live values.
        return when (action) {
            is EssentialCustomizeAction.SetDeviceState ->
                currentState.withDeviceState(action.receiver, action.leftRemote, action.rightRemote)

            is EssentialCustomizeAction.SelectRemoteColors ->
                currentState.withRemoteColors(action.deckId, action.colors)

            is EssentialCustomizeAction.CopyRemoteColors ->
                currentState.withRemoteColors(action.targetDeckId, action.colors)

            is EssentialCustomizeAction.RemoteColorsApplied ->
                currentState.copy(
                    pendingRemoteColors = currentState.pendingRemoteColors.withoutSettled(action.deckId, action.colors),
                )

            is EssentialCustomizeAction.RemoteColorsFailed ->
                currentState.withFailedRemoteColors(action.deckId, action.colors).withLiveDeviceState()

            is EssentialCustomizeAction.SelectUsbLedColor ->
                currentState.withSelectedUsbLedColor(action.color)

            // The pending color is settled once the device reports the same color.
            is EssentialCustomizeAction.UsbLedColorApplied ->
                currentState.copy(
                    pendingUsbLedColor = currentState.pendingUsbLedColor?.takeUnless { it == action.color },
                )

            is EssentialCustomizeAction.UsbLedColorFailed ->
                currentState.withFailedUsbLedColor(action.color).withLiveDeviceState()

            is EssentialCustomizeAction.SetScreenOpen ->
                currentState.copy(isScreenOpen = action.isOpen)

            is EssentialCustomizeAction.SetColorDragActive ->
                currentState.withColorDrag(action.deckId, action.isActive)

            is EssentialCustomizeAction.ColorsSaved ->
                currentState
        }
    }

    // Reads the service's receiver and remote values at call time, so the result follows what the
    // device reports now rather than what the user last picked.
    private fun EssentialCustomizeState.withLiveDeviceState(): EssentialCustomizeState {
        val remoteStates = essentialUsbService.remoteStates().value
        return withDeviceState(
            essentialUsbService.receiverState().value,
            remoteStates.left,
            remoteStates.right,
        )
    }

    private fun EssentialCustomizeState.withRemoteColors(deckId: DeckId, colors: List<Color>): EssentialCustomizeState {
        // A deck that can't edit colors gets the state back unchanged, so neither its shown colors
        // nor the pending map are touched.
        if (!remote(deckId).canEditColors) { return this }
        // The shown colors and the pending entry are set together; a second pick for the same deck
        // replaces its earlier pending list.
        return copy(
            remotes = remotes.withDeckColors(deckId, colors),
            pendingRemoteColors = pendingRemoteColors + (deckId to colors),
        )
    }

    private fun Map<EssentialRemotePosition, EssentialCustomizeRemoteState>.withDeckColors(
        deckId: DeckId,
        colors: List<Color>,
    ): Map<EssentialRemotePosition, EssentialCustomizeRemoteState> {
        // Looks the deck up by its stored deckId rather than by map key, so a deck keeps whatever
        // position it already has.
        val existingEntry = entries.firstOrNull { it.value.deckId == deckId }
        return if (existingEntry != null) {
            this + (existingEntry.key to existingEntry.value.copy(colors = colors))
        } else {
            // With no entry for the deck yet, it goes to its default side, replacing any entry
            // already keyed at that position.
            val position = deckId.defaultPosition()
            this + (position to EssentialCustomizeRemoteState(deckId = deckId, position = position, colors = colors))
        }
    }

    private fun DeckId.defaultPosition(): EssentialRemotePosition {
        // The when has no else branch, so any new DeckId value must be mapped here before this
        // compiles.
        return when (this) {
            DeckId.A -> EssentialRemotePosition.LEFT
            DeckId.B -> EssentialRemotePosition.RIGHT
        }
    }
}
