/*
 * Draws LED glows and lighting overlays for a device illustration with up to two remotes, using
 * Compose canvas drawing and looping animations. Nullable remote states feed small helpers that
 * decide whether a remote shows, which LED colours it uses and whether dock or pairing rules
 * apply. A null or hidden remote yields an empty colour list or false. Infinite transitions give
 * 0..1 progress values that drawWithContent blocks turn into alpha and geometry. The illustration
 * drawable follows which remote slots are filled.
 */
package com.veltanix.manager.ui_components.phase.receiver

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.veltanix.manager.features.essential_usb.EssentialRemoteState
import com.veltanix.manager.features.essential_usb.isDockedInExpectedSlot
import com.veltanix.manager.features.essential_usb.receiverLedColors
import com.veltanix.manager.product.phaseessential.resources.PhaseEssentialRes
import com.veltanix.manager.product.phaseessential.resources.illu_phase_essential_with_left_remote
import com.veltanix.manager.product.phaseessential.resources.illu_phase_essential_with_remotes
import com.veltanix.manager.product.phaseessential.resources.illu_phase_essential_with_right_remote
import com.veltanix.manager.product.phaseessential.resources.illu_phase_essential_without_remotes
import com.veltanix.manager.utils.illuminate
import com.veltanix.manager.utils.saturate

import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList

import org.jetbrains.compose.resources.DrawableResource

private val LedOffColor = Color(0xFF9E9E9E)


// Fades the top and bottom edges of the strip between topY and bottomY into the LED-off colour.
private fun DrawScope.drawChargingLedEdgeFade(
    topY: Float,
    bottomY: Float,
) {
    // The fade is 14% of the draw height, capped at half the strip so the two fades never overlap;
    // with height 100 and a strip from 20 to 40, 14 is capped to 10.
    val visibleHeight = bottomY - topY
    val fadeHeight = (size.height * 0.14f).coerceAtMost(visibleHeight / 2f)
    // An empty or inverted strip (bottomY at or above topY) gives a fade height of zero or less
    // and nothing is drawn.
    if (fadeHeight <= 0f) return

    // The top band runs from the off colour at topY to transparent, and the second band mirrors it
    // so it ends fully tinted at bottomY.
    drawRect(
        brush = Brush.verticalGradient(
            colors = listOf(
                LedOffColor.copy(alpha = 0.32f),
                Color.Transparent,
            ),
            startY = topY,
            endY = topY + fadeHeight,
        ),
        topLeft = Offset(x = 0f, y = topY),
        size = Size(width = size.width, height = fadeHeight),
    )
    drawRect(
        brush = Brush.verticalGradient(
            colors = listOf(
                Color.Transparent,
                LedOffColor.copy(alpha = 0.32f),
            ),
            startY = bottomY - fadeHeight,
            endY = bottomY,
        ),
        topLeft = Offset(x = 0f, y = bottomY - fadeHeight),
        size = Size(width = size.width, height = fadeHeight),
    )
}

/**
 * Restart mode ramps linearly from 0 to 1 and jumps back to 0, so a sweep always moves one way.
 * Returning the State instead of its value lets callers defer the read into a draw block. The
 * label names the transition and, with a suffix, the animation.
 */
@Composable
private fun rememberChargingProgress(
    durationMillis: Int,
    label: String,
): androidx.compose.runtime.State<Float> {
    val transition = rememberInfiniteTransition(label = label)
    return transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = durationMillis,
                easing = LinearEasing,
            ),
            repeatMode = RepeatMode.Restart,
        ),
        label = "$label-progress",
    )
}

@Composable
private fun CalibratingRemoteLedStrip() {
    // Reverse mode makes progress swing 0 to 1 and back, 560 ms each way, so the glow pulses
    // smoothly instead of snapping.
    val transition = rememberInfiniteTransition(label = "essential-remote-led-calibration")
    val progress by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = 560,
                easing = LinearEasing,
            ),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "essential-remote-led-calibration-progress",
    )
    Box(
        Modifier
            .fillMaxSize()
            .drawWithContent {
                // Content is drawn first so the emitter gradient sits on top of it.
                drawContent()

                // The clamp keeps the top alpha between 0.16 and 0.40.
                val animatedProgress = progress.coerceIn(0f, 1f)
                // The emitter leaves an 8% margin on each side and spans 2% to 84% of the height.
                val emitterLeft = size.width * 0.08f
                val emitterWidth = size.width * 0.84f
                val emitterTop = size.height * 0.02f
                val emitterHeight = size.height * 0.82f

                // At progress 0.5 the top alpha is 0.16 + 0.12 = 0.28, fading to transparent at
                // the bottom edge.
                drawRoundRect(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color.White.copy(alpha = 0.16f + (0.24f * animatedProgress)),
                            Color.Transparent,
                        ),
                        startY = emitterTop,
                        endY = emitterTop + emitterHeight,
                    ),
                    topLeft = Offset(emitterLeft, emitterTop),
                    size = Size(emitterWidth, emitterHeight),
                    cornerRadius = CornerRadius(size.minDimension * 0.12f, size.minDimension * 0.12f),
                )
            },
    )
}

@Composable
private fun RemoteButtonEmissionLight(
    ledColors: ImmutableList<Color>,
    isDetected: Boolean,
    x: Dp,
    y: Dp,
    scale: Float,
) {
    // A detected remote takes its first lit LED colour, or white if the list is empty or nothing
    // is lit. An undetected remote is always white.
    val lightColor = if (isDetected) {
        ledColors.firstOrNull { color -> color.isVisibleLedColor() } ?: Color.White
    } else {
        Color.White
    }
    // The offset is applied before size, so x and y set the top-left corner. The diameter and blur
    // radius both grow with scale, and Unbounded lets the blur spread past the circle's bounds.
    Box(
        Modifier
            .offset(
                x = x,
                y = y,
            )
            .size(42.dp * scale)
            .blur(9.dp * scale, edgeTreatment = BlurredEdgeTreatment.Unbounded)
            .background(
                color = lightColor.illuminate(0.2f),
                shape = CircleShape,
            ),
    )
}

/**
 * A null remote gives an empty list. Otherwise each receiver LED colour is brightened.
 */
private fun EssentialRemoteState?.brightReceiverLedColors(): ImmutableList<Color> {
    return (this?.let(::receiverLedColors).orEmpty())
        .map { color -> color.toBrightEssentialLedColor() }
        .toImmutableList()
}

/**
 * A remote counts only when it is detected, calibrating or docked; otherwise null is returned, so
 * callers hide it.
 */
private fun EssentialRemoteState?.takeIfVisible(): EssentialRemoteState? {
    return this?.takeIf { remote ->
        remote.isDetectedByReceiver || remote.isCalibrating || remote.isDocked
    }
}

private fun EssentialRemoteState?.shouldUseExpectedDockLeds(): Boolean {
    // The null check smart-casts the state so isDockedInExpectedSlot can be called on it.
    return this != null && isDockedInExpectedSlot()
}

private fun EssentialRemoteState?.shouldUseDeckButtonLedColor(): Boolean {
    // This adds a pairing requirement on top of the expected-slot dock check. A null or unpaired
    // remote gives false.
    return this?.isPaired == true && shouldUseExpectedDockLeds()
}

private fun Color.toBrightEssentialLedColor(): Color {
    // Saturation is raised before brightening, in that order.
    return saturate(0.2f).illuminate(0.1f)
}

/**
 * Fully transparent or pure black colours count as off, so firstOrNull skips them.
 */
private fun Color.isVisibleLedColor(): Boolean {
    return alpha > 0f &&
        (red > 0f || green > 0f || blue > 0f)
}

private fun illustrationResource(
    hasLeft: Boolean,
    hasRight: Boolean,
): DrawableResource {
    // Both remotes are checked first; otherwise the left-only branch would match when both are
    // present.
    return when {
        hasLeft && hasRight -> PhaseEssentialRes.drawable.illu_phase_essential_with_remotes
        hasLeft -> PhaseEssentialRes.drawable.illu_phase_essential_with_left_remote
        hasRight -> PhaseEssentialRes.drawable.illu_phase_essential_with_right_remote
        else -> PhaseEssentialRes.drawable.illu_phase_essential_without_remotes
    }
}
