/*
 * Holds a gradient's LED colors and preview colors, which default to them.
 */
package com.veltanix.manager.features.essential_customize

import androidx.compose.ui.graphics.Color

data class EssentialLedGradientPreset(
    val colors: List<Color>,
    val previewColors: List<Color> = colors,
)
