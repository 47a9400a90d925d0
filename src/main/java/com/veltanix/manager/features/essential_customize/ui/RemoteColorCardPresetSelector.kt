/*
 * Turns one picked color into four identical colors for the callback. If the picked color is close
 * to one of the solid presets, it is first shifted by one blue step, so the value passed on
 * differs slightly from the picked one.
 */
package com.veltanix.manager.features.essential_customize.ui

import androidx.compose.ui.graphics.Color
import com.veltanix.manager.features.essential_customize.EssentialSolidColorPresets
import com.veltanix.manager.features.essential_customize.closeTo

internal class RemoteColorCardPresetSelector(
    private val onColorsSelected: (List<Color>) -> Unit,
) : (Color) -> Unit {

    override fun invoke(selectedColor: Color) {
        // A color matching a preset gets its blue channel shifted by one 8-bit step.
        val normalizedColor = if (EssentialSolidColorPresets.any { it.closeTo(selectedColor) }) {
            val blueNudge = 1f / 255f
            Color(
                red = selectedColor.red,
                green = selectedColor.green,
                blue = if (selectedColor.blue > 0.5f) {
                    selectedColor.blue - blueNudge
                } else {
                    selectedColor.blue + blueNudge
                },
                alpha = selectedColor.alpha,
            )
        } else {
            selectedColor
        }
        onColorsSelected(List(4) { normalizedColor })
    }
}
