/*
 * Gives one deck's verdict: Calibrated with an optional correction percentage, or Failed with a
 * reason and whether the earlier calibration remains.
 */
package com.veltanix.manager.features.essential_calibration

sealed interface EssentialDeckCalibration {
  data class Calibrated(val correctionPercent: Float? = null) : EssentialDeckCalibration
  data class Failed(
    val reason: EssentialDeckFailure,
    /** Whether the deck keeps its previous calibration after this failure. */
    val keepsPreviousCalibration: Boolean = false,
  ) : EssentialDeckCalibration
}
