/*
 * Runs an endless loop over pointer events and keeps a shared hover flag true while the pointer is
 * over the hue selection marker or over the hue ring. Both areas are recomputed on every event
 * from the current size and the current color, so they follow resizing and color changes.
 */
package com.veltanix.manager.features.essential_customize.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

internal class HueColorPickerPointerLambda(
    private val currentColorState: State<Color>,
    private val isInteracting: MutableState<Boolean>,
    private val isHoveringActiveArea: MutableState<Boolean>,
) {

    // Tracks whether the pointer hovers the selection marker or the hue ring.
    suspend fun AwaitPointerEventScope.invoke() {
        while (true) {
            val event = awaitPointerEvent()

            // While an interaction is active, the flag is forced true whatever the position or
            // event type is, including exit events.
            if (isInteracting.value) {
                isHoveringActiveArea.value = true
                continue
            }

            if (event.type == PointerEventType.Exit) {
                isHoveringActiveArea.value = false
                continue
            }

            // Only the first pointer change is used. With no changes, the flag is cleared.
            val pointerPosition = event.changes.firstOrNull()?.position
            if (pointerPosition == null) {
                isHoveringActiveArea.value = false
                continue
            }

            // Size is in pixels, and the radius uses the shorter side. For example, 300 by 200
            // gives a center of (150, 100) and a radius of 100.
            val center = Offset(size.width / 2f, size.height / 2f)
            val radius = min(size.width, size.height) / 2f
            // The hue in degrees becomes radians. Zero points right, and because screen y grows
            // downward, larger hues turn clockwise.
            val selectedRadians = toHue(currentColorState.value) * PI.toFloat() / 180f
            // With a radius of 100, the marker sits 86 px from the center along that angle.
            val targetRadius = radius * 0.86f
            val markerCenter = Offset(
                x = center.x + cos(selectedRadians) * targetRadius,
                y = center.y + sin(selectedRadians) * targetRadius,
            )
            val distanceToCenter = sqrt(
                (pointerPosition.x - center.x) * (pointerPosition.x - center.x) +
                    (pointerPosition.y - center.y) * (pointerPosition.y - center.y),
            )
            val distanceToMarker = sqrt(
                (pointerPosition.x - markerCenter.x) * (pointerPosition.x - markerCenter.x) +
                    (pointerPosition.y - markerCenter.y) * (pointerPosition.y - markerCenter.y),
            )
            // With a radius of 100, the marker counts as hovered within 35 px of its center.
            val hoverHitTargetRadius = radius * 0.35f
            val hueRingTouchSlopPx = 12.dp.toPx()
            // The ring band spans from 0.71 of the radius minus the slop to the full radius plus
            // the slop. At radius 100 with a 24 px slop, that is 47 to 124 px from the center.
            val isPointerNearHueRing =
                distanceToCenter >= (radius * 0.71f) - hueRingTouchSlopPx &&
                    distanceToCenter <= radius + hueRingTouchSlopPx
            isHoveringActiveArea.value =
                distanceToMarker <= hoverHitTargetRadius || isPointerNearHueRing
        }
    }
}
