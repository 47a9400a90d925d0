/*
 * The hue ring: a sweep of fully saturated hues with a handle at the current colour's hue. Presses
 * and drags go through HueColorPickerGesture and hover through HueColorPickerPointerLambda. toHue
 * and colorForPosition map between a colour and an angle on the ring (0° points right, clockwise).
 */
package com.veltanix.manager.features.essential_customize.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * The stops sit at hues 0, 60, …, 300, and then (6 × 60) % 360 = 0. The seventh stop repeats the
 * first colour, so the sweep closes without a seam where it starts.
 */
private val HueSweep = List(7) { Color.hsv((it * 60f) % 360f, 1f, 1f) }

/** Hue of [color] in degrees, 0 until 360 (0 for greys). */
internal fun toHue(color: Color): Float =
    java.awt.Color.RGBtoHSB(
        (color.red * 255).roundToInt(),
        (color.green * 255).roundToInt(),
        (color.blue * 255).roundToInt(),
        null,
    )[0] * 360f

/** The fully saturated colour under [position] on a ring centred in [size]. */
internal fun colorForPosition(position: Offset, size: IntSize): Color {
    // The screen's y axis points down, so the angle grows clockwise and lies between -180 and 180.
    // For example, a point straight below the centre gives 90.
    val degrees = atan2(position.y - size.height / 2f, position.x - size.width / 2f) * 180f / PI.toFloat()
    // Adding 360 before the modulo maps negative angles into 0 until 360. For example, a point
    // straight above the centre gives (-90 + 360) % 360 = 270.
    return Color.hsv((degrees + 360f) % 360f, 1f, 1f)
}

@Composable
internal fun HueColorPicker(
    color: Color,
    enabled: Boolean,
    onDragActiveChange: (Boolean) -> Unit,
    onColorSelected: (Color) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The gesture and hover handlers are remembered only once, so they read the colour and
    // callbacks through these states to always see the latest values.
    val currentColor = rememberUpdatedState(color)
    val currentOnDragActiveChange = rememberUpdatedState(onDragActiveChange)
    val currentOnColorSelected = rememberUpdatedState(onColorSelected)
    val scope = rememberCoroutineScope()
    // These four states are shared between the handlers, which write them, and the Canvas below,
    // which reads them to draw.
    val isInteracting = remember { mutableStateOf(false) }
    val isHovering = remember { mutableStateOf(false) }
    val activeHueRad = remember { mutableStateOf(0f) }
    val pullOffset = remember { Animatable(Offset.Zero, Offset.VectorConverter) }
    val gesture = remember {
        HueColorPickerGesture(
            currentColor, currentOnDragActiveChange, currentOnColorSelected, scope,
            isInteracting, isHovering, activeHueRad, pullOffset,
        )
    }
    val hover = remember { HueColorPickerPointerLambda(currentColor, isInteracting, isHovering) }
    val input = if (enabled) {
        // The pointerInput keys are the remembered handler objects, so recomposition does not
        // restart them.
        Modifier
            .pointerInput(gesture) { awaitPointerEventScope { with(gesture) { invoke() } } }
            .pointerInput(hover) { awaitPointerEventScope { with(hover) { invoke() } } }
            .pointerHoverIcon(if (isHovering.value) PointerIcon.Hand else PointerIcon.Default)
    } else {
        Modifier.alpha(0.4f)
    }
    Canvas(modifier.size(140.dp).then(input)) {
        // On the 140 dp canvas, the radius is 70 dp and the ring is 20.3 dp wide. The stroke is
        // centred at 70 - 10.15 = 59.85 dp, so its outer edge meets the canvas edge.
        val radius = size.minDimension / 2f
        val ringWidth = radius * 0.29f
        // The animated pull is scaled by the radius, and the ring, handle and centre disc all move
        // by it.
        val pull = pullOffset.value * radius
        drawCircle(Brush.sweepGradient(HueSweep, center), radius - ringWidth / 2f, center + pull, style = Stroke(ringWidth))
        // While the user interacts, the angle follows the gesture's hue. Otherwise it is the
        // colour's hue converted to radians. cos and sin with y pointing down put 0 at the right
        // and go clockwise, matching colorForPosition.
        val angle = if (isInteracting.value) activeHueRad.value else toHue(color) * PI.toFloat() / 180f
        // The middle of the ring lies at 1 - 0.29 / 2 = 0.855 of the radius, so a handle at 0.86
        // of the radius sits on the ring's centre line.
        val handle = center + pull + Offset(cos(angle), sin(angle)) * (radius * 0.86f)
        drawCircle(Color.White, 12.dp.toPx(), handle)
        // Drawing a 9 dp disc over the 12 dp white one leaves a 3 dp white rim around the handle.
        drawCircle(color, 9.dp.toPx(), handle)
        // The centre disc shows the actual colour, not the fully saturated hue. It reaches 0.45 of
        // the radius, while the ring's inner edge is at 0.71, which leaves a gap between them.
        drawCircle(color, radius * 0.45f, center + pull)
    }
}
