package com.veltanix.manager.features.essential_settings.ui.tabs

import com.veltanix.sdk.product.essential.DeckId

/**
 * A deck's remote together with its calibration correction, if one is known.
 */
data class CalibratedRemote(
    val deck: DeckId,
    val correctionPercent: Float?,
)
