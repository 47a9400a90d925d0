/*
 * Declares the suspending call that calibrates the chosen decks on an Essential receiver. It
 * returns a CalibrationResult and streams per-deck progress maps through a callback while the run
 * proceeds.
 */
package com.veltanix.manager.features.essential_calibration

import com.veltanix.sdk.product.essential.DeckId
import com.veltanix.sdk.product.essential.EssentialReceiver

interface EssentialCalibrationService {

  /**
   * Runs deck calibration for [decks] on an Essential receiver.
   *
   * [onProgress] reports the progress of each deck while the run progresses.
   */
  suspend fun runCalibration(
    receiver: EssentialReceiver,
    usesF6CalibrationStatus: Boolean,
    decks: Set<DeckId>,
    onProgress: (Map<DeckId, EssentialDeckProgress>) -> Unit,
  ): CalibrationResult
}
