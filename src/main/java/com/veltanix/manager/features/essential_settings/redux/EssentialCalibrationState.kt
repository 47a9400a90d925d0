/*
 * Models a calibration flow as one of four states: not started, per-deck progress, per-deck
 * results, or failure.
 */
package com.veltanix.manager.features.essential_settings.redux

import com.veltanix.manager.features.essential_calibration.EssentialDeckCalibration
import com.veltanix.manager.features.essential_calibration.EssentialDeckProgress
import com.veltanix.manager.features.essential_settings.EssentialCalibrationAvailability
import com.veltanix.sdk.product.essential.DeckId
import org.jetbrains.compose.resources.StringResource

/**
 * Sealed, so a when over this state must cover all four cases.
 */
sealed interface EssentialCalibrationState {

    data object BeforeStarting : EssentialCalibrationState

    /**
     * Progress is tracked per deck, keyed by the same DeckId type as remotes.
     */
    data class InProgress(
        val remotes: Map<DeckId, EssentialCalibrationAvailability>,
        val progress: Map<DeckId, EssentialDeckProgress>,
    ) : EssentialCalibrationState

    data class Finished(
        val remotes: Map<DeckId, EssentialCalibrationAvailability>,
        val results: Map<DeckId, EssentialDeckCalibration>,
        /** Decks spun outside the calibration run. */
        val spunOutsideRun: Set<DeckId>,
    ) : EssentialCalibrationState

    /**
     * Holds StringResource values rather than text, so the wording is resolved where it is shown.
     */
    data class Failed(
        val message: StringResource,
        val details: List<StringResource>,
    ) : EssentialCalibrationState
}
