package com.veltanix.manager.features.essential_settings.ui.tabs

import com.veltanix.manager.features.essential_calibration.EssentialDeckProgress
import com.veltanix.sdk.product.essential.DeckId

/** A remote currently being calibrated. */
data class ProgressingRemote(
    val deck: DeckId,
    val progress: EssentialDeckProgress,
)
