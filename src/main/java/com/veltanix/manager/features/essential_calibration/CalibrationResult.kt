/*
 * Models a calibration run's outcome as either per-deck verdicts (Judged) or a run-level Failure
 * with display resources and an error code. Both variants carry the decks seen spinning outside
 * the run, which defaults to empty.
 */
package com.veltanix.manager.features.essential_calibration

import com.veltanix.sdk.product.essential.DeckId
import org.jetbrains.compose.resources.StringResource

sealed interface CalibrationResult {
  /** Decks that were spinning outside the calibration run. */
  val spunOutsideRun: Set<DeckId>

  /**
   * An empty decks map is neither a success nor has a calibrated deck. A mix of Calibrated and
   * Failed decks has a calibrated deck but is not a success.
   */
  data class Judged(
    val decks: Map<DeckId, EssentialDeckCalibration>,
    val errorCode: String = "",
    override val spunOutsideRun: Set<DeckId> = emptySet(),
  ) : CalibrationResult {
    /** `true` when at least one deck was judged and every judged deck was calibrated. */
    val isSuccess: Boolean get() = decks.isNotEmpty() && decks.values.all { it is EssentialDeckCalibration.Calibrated }

    /** At least one deck carries fresh correction data. */
    val hasCalibratedDeck: Boolean get() = decks.values.any { it is EssentialDeckCalibration.Calibrated }
  }

  data class Failure(
    val message: StringResource,
    val details: List<StringResource>,
    val errorCode: String,
    override val spunOutsideRun: Set<DeckId> = emptySet(),
  ) : CalibrationResult
}
