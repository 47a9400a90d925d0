/*
 * Turns presses on a circular hue ring into color selections. Each pass of the loop waits for a
 * press and tests it against the ring band or a handle pill placed at the current color's toHue
 * angle. On a hit, it follows that one pointer until release, writing interaction flags, the
 * active angle in radians and a pull offset (0.08 along the angle) that is animated through the
 * given scope.
 */
package com.veltanix.manager.features.essential_customize.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Gesture detection logic for the hue color picker.
 */
internal class HueColorPickerGesture(
    private val currentColorState: State<Color>,
    private val currentOnDragActiveChangeState: State<(Boolean) -> Unit>,
    private val currentOnColorSelectedState: State<(Color) -> Unit>,
    private val coroutineScope: CoroutineScope,
    private val isInteracting: MutableState<Boolean>,
    private val isHoveringActiveArea: MutableState<Boolean>,
    private val activeHueRad: MutableState<Float>,
    private val pullOffset: Animatable<Offset, AnimationVector2D>,
) {
    suspend operator fun AwaitPointerEventScope.invoke() {
        while (true) {
            val down = awaitFirstDown(requireUnconsumed = false)
            // Geometry is recomputed on every press, so a resized layout is measured afresh for
            // each gesture.
            val center = Offset(size.width / 2f, size.height / 2f)
            val radius = min(size.width, size.height) / 2f
            val strokeWidth = radius * 0.35f
            val handleRadius = 12.dp.toPx()
            // Degrees become radians, so 90 gives π/2. Because y grows downward, that places the
            // pill directly below the center.
            val hueRad = toHue(currentColorState.value) * PI.toFloat() / 180f
            val pillCenterRadius = radius * 0.86f
            val pillCenterX = center.x + pillCenterRadius * cos(hueRad)
            val pillCenterY = center.y + pillCenterRadius * sin(hueRad)
            val pillCenter = Offset(pillCenterX, pillCenterY)
            val distToCenter = sqrt((down.position.x - center.x).let { it * it } + (down.position.y - center.y).let { it * it })
            val distToPill = sqrt((down.position.x - pillCenter.x).let { it * it } + (down.position.y - pillCenter.y).let { it * it })
            val innerRadius = radius * 0.71f
            // The hit band is widened by the handle radius on both sides. At density 1 with radius
            // 100, it runs from 59 to 112 pixels from the center.
            val insideRing = distToCenter >= (innerRadius - handleRadius) &&
                distToCenter <= (radius + handleRadius)
            // The pill's reach is strokeWidth, which is 35 pixels when the radius is 100.
            val nearPill = distToPill <= strokeWidth
            if (nearPill || insideRing) {
                // Only hits are consumed; a miss falls through to the next awaitFirstDown
                // untouched.
                down.consume()
                isInteracting.value = true
                isHoveringActiveArea.value = true
                val onDragActiveChange = currentOnDragActiveChangeState.value
                onDragActiveChange(true)
                try {
                    // atan2 returns −π..π with 0 pointing right; this angle, not the hue, drives
                    // activeHueRad and the pull vector.
                    val downAngle = atan2(
                        down.position.y - center.y,
                        down.position.x - center.x
                    )
                    activeHueRad.value = downAngle
                    currentOnColorSelectedState.value(colorForPosition(down.position, size))
                    // stop() cancels any running return animation, so it cannot overwrite the
                    // pulled offset.
                    coroutineScope.launch {
                        pullOffset.stop()
                        pullOffsetFromDownAngle(downAngle, pullOffset)
                    }

                    val pointerId = down.id
                    var previousPosition = down.position
                    do {
                        val event = awaitPointerEvent()
                        // Events that lack this pointer skip ahead, and the always-true condition
                        // keeps the loop waiting.
                        val change = event.changes.firstOrNull { it.id == pointerId } ?: continue
                        // Release clears isInteracting but leaves isHoveringActiveArea set, and
                        // springs the pull offset back to zero.
                        if (!change.pressed) {
                            isInteracting.value = false
                            coroutineScope.launch {
                                pullOffsetReset(pullOffset)
                            }
                            break
                        }
                        // Stationary events are ignored, so the selection callback fires only on
                        // real movement.
                        if (change.position != previousPosition) {
                            previousPosition = change.position
                            val touchAngle = atan2(
                                previousPosition.y - center.y,
                                previousPosition.x - center.x
                            )
                            activeHueRad.value = touchAngle
                            currentOnColorSelectedState.value(colorForPosition(previousPosition, size))
                            coroutineScope.launch {
                                pullOffset.stop()
                                pullOffsetFromDragAngle(touchAngle, pullOffset)
                            }
                        }
                        // Every change for the tracked pointer is consumed, keeping it from
                        // reaching other handlers.
                        change.consume()
                    } while (true)
                } finally {
                    // This runs on release or on cancellation, and the callback captured at press
                    // always receives the matching false.
                    onDragActiveChange(false)
                }
            }
        }
    }
}
