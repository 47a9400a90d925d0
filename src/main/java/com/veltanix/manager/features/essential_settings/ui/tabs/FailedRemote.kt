package com.veltanix.manager.features.essential_settings.ui.tabs

import com.veltanix.manager.features.essential_calibration.EssentialDeckFailure
import com.veltanix.sdk.product.essential.DeckId

/**
 * A remote whose calibration run ended in a failure. [keepsPreviousCalibration] tells whether
 * a previous calibration result was retained.
 */
data class FailedRemote(
    val deck: DeckId,
    val failure: EssentialDeckFailure,
    val keepsPreviousCalibration: Boolean,
)
