/*
 * Expands one color into a list of four copies and passes that list to the callback.
 */
package com.veltanix.manager.features.essential_customize.ui

import androidx.compose.ui.graphics.Color

internal class RemoteColorCardUniformSelector(
    private val onColorsSelected: (List<Color>) -> Unit,
) : (Color) -> Unit {

    override fun invoke(color: Color) {
        onColorsSelected(List(4) { color })
    }
}
