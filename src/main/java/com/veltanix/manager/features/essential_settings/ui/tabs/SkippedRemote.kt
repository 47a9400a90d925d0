package com.veltanix.manager.features.essential_settings.ui.tabs

import com.veltanix.manager.features.essential_settings.EssentialCalibrationAvailability
import com.veltanix.sdk.product.essential.DeckId

/**
 * A remote skipped (not calibrated), with its calibration [availability].
 */
data class SkippedRemote(
    val deck: DeckId,
    val availability: EssentialCalibrationAvailability,
    val wasSpun: Boolean,
)
