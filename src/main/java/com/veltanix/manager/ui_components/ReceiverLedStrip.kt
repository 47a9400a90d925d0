/*
 * Draws an LED strip: the LED colours spread evenly along a rounded bar, over a soft glow layer
 * drawn with the layer colours.
 */
package com.veltanix.manager.ui_components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import kotlinx.collections.immutable.ImmutableList

@Composable
fun ReceiverLedStrip(
    ledColors: ImmutableList<Color>,
    modifier: Modifier = Modifier,
    layerColors: ImmutableList<Color> = ledColors,
) {
    Canvas(modifier) {
        // horizontalGradient is always given at least two colours. A single colour is doubled into
        // a flat fill, and an empty list becomes two transparent stops, so nothing visible is
        // drawn.
        fun brush(colors: List<Color>) =
            Brush.horizontalGradient(if (colors.size > 1) colors else List(2) { colors.firstOrNull() ?: Color.Transparent })
        val radius = CornerRadius(size.height / 2, size.height / 2)
        // The glow fills the whole canvas, with each colour at 35% of its own alpha; an opaque
        // colour gives 0.35. The outer radius is half the height, so the ends are semicircles.
        drawRoundRect(brush(layerColors.map { it.copy(alpha = it.alpha * 0.35f) }), cornerRadius = radius)
        // The LED bar is inset by 20% of the height on every side. For example, a height of 20
        // gives an inset of 4 and a bar 12 tall, with the glow showing around it. The bar reuses
        // the outer corner radius.
        val inset = size.height * 0.2f
        drawRoundRect(brush(ledColors), topLeft = Offset(inset, inset), size = Size(size.width - 2 * inset, size.height - 2 * inset), cornerRadius = radius)
    }
}
