/*
 * Renders the LED strips of a receiver dock and a remote. The dock strip is solid white when idle
 * and a gradient that fills in while loading; the remote strip is either blurred into a glow or
 * revealed from the left by a charging sweep. Each composable takes an optional shared progress
 * State and, when it is null, runs its own rememberChargingProgress animation, so strips can
 * animate in step or alone. Glows come from stacking a blurred copy under a sharp copy, and every
 * size scales by one factor. dockActiveLeds maps a swipe progress to three lit LEDs out of five.
 */
package com.veltanix.manager.ui_components.phase.receiver

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.veltanix.manager.ui_components.ReceiverLedStrip
import kotlinx.collections.immutable.ImmutableList

@Composable
private fun ReceiverDockLedStrip(
    isLoading: Boolean,
    swipeRightToLeft: Boolean,
    syncedChargingProgress: State<Float>?,
    xOffset: Dp,
    yOffset: Dp,
    rotationZ: Float,
    scale: Float,
) {
    // A progress is needed only while loading. A synced State keeps this strip in step with other
    // views, and without one the strip animates on its own. When not loading the value is null and
    // the background draws plain white.
    val resolvedChargingProgress =
        if (isLoading) {
            syncedChargingProgress
                ?: rememberChargingProgress(
                    durationMillis = 1_100,
                    key = "essential-receiver-dock-led-loading",
                )
        } else {
            null
        }

    // The corner radius scales with the strip so that its shape stays the same at any scale.
    val stripCorner = 3.dp * scale

    Box(
        modifier =
            Modifier
                .offset(x = xOffset, y = yOffset)
                .graphicsLayer(rotationZ = rotationZ)
                .size(
                    width = 32.dp * scale,
                    height = 6.dp * scale,
                ),
    ) {
        // This blurred, faded copy is drawn first and so sits under the sharp copy that follows,
        // which makes the halo. Unbounded edges let the blur spill past the 32×6 box.
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .blur(5.dp * scale, edgeTreatment = BlurredEdgeTreatment.Unbounded)
                    .graphicsLayer(alpha = 0.84f)
                    .dockLedStripBackground(
                        isLoading = isLoading,
                        swipeProgress = resolvedChargingProgress,
                        swipeRightToLeft = swipeRightToLeft,
                        cornerRadius = stripCorner,
                    ),
        )
        Box(
            modifier =
                Modifier.fillMaxSize().dockLedStripBackground(
                    isLoading = isLoading,
                    swipeProgress = resolvedChargingProgress,
                    swipeRightToLeft = swipeRightToLeft,
                    cornerRadius = stripCorner,
                ),
        )
    }
}

private fun Modifier.dockLedStripBackground(
    isLoading: Boolean,
    swipeProgress: State<Float>?,
    swipeRightToLeft: Boolean,
    cornerRadius: Dp,
): Modifier =
    drawBehind {
        // A null progress counts as full, so a loading strip with no progress drawn here shows
        // every stop lit.
        val progress = (swipeProgress?.value ?: 1f).coerceIn(0f, 1f)
        if (!isLoading) {
            drawRoundRect(
                brush = Brush.horizontalGradient(listOf(Color.White, Color.White)),
                cornerRadius = CornerRadius(cornerRadius.toPx()),
            )
            return@drawBehind
        }

        // Stop i fades from black toward its color as litLeds goes from i to i+3. For example,
        // progress 0.6 gives litLeds 3 and stop weights 1, 0.67, 0.33, 0 and 0, so the strip
        // brightens from the left.
        val litLeds = progress * 5f
        val gradientColors =
            listOf(
                lerp(Color.Black, Color(0xFF5538FF), (litLeds / 3f).coerceIn(0f, 1f)),
                lerp(Color.Black, Color(0xFF5538FF), ((litLeds - 1f) / 3f).coerceIn(0f, 1f)),
                lerp(Color.Black, Color(0xFF2F88FF), ((litLeds - 2f) / 3f).coerceIn(0f, 1f)),
                lerp(Color.Black, Color(0xFF31C9D8), ((litLeds - 3f) / 3f).coerceIn(0f, 1f)),
                lerp(Color.Black, Color(0xFF31C9D8), ((litLeds - 4f) / 3f).coerceIn(0f, 1f)),
            )
        drawRoundRect(
            brush = Brush.horizontalGradient(gradientColors),
            cornerRadius = CornerRadius(cornerRadius.toPx()),
        )
    }

// Lights a window of three of the five dock LEDs that moves across the strip as the swipe
// progresses; nothing is lit once the progress reaches the end of the sweep.
private fun dockActiveLeds(
    swipeProgress: Float,
    swipeRightToLeft: Boolean,
): BooleanArray {
    val leds = BooleanArray(5)
    // Progress is stretched so that the sweep finishes at 0.82, and the rest of the range leaves
    // every LED dark.
    val sweepEnd = 0.82f
    if (swipeProgress >= sweepEnd) return leds

    val progress = (swipeProgress / sweepEnd).coerceIn(0f, 1f)
    val steps = 9
    // The window starts three places off the strip, so at progress 0 nothing is lit. Progress 0.41
    // scales to 0.5, then to step 4 and start 1, which lights LEDs 1 to 3.
    val start = -3 + (progress * steps).toInt().coerceIn(0, steps - 1)
    repeat(3) { offset ->
        val ledIndex = start + offset
        // Right-to-left mirrors each index, so the same window lights LEDs 3, 2 and 1 instead.
        // Indices off either end are dropped.
        val lit = if (swipeRightToLeft) 4 - ledIndex else ledIndex
        if (lit in 0..4) leds[lit] = true
    }
    return leds
}

@Composable
private fun RemoteLedStripGlow(
    colors: ImmutableList<Color>,
    scale: Float,
) {
    // The alpha and blur make a soft copy that can be layered under a sharp strip.
    RemoteLedStripContent(
        colors = colors,
        modifier =
            Modifier
                .fillMaxSize()
                .blur(5.dp * scale, edgeTreatment = BlurredEdgeTreatment.Unbounded)
                .graphicsLayer(alpha = 0.92f),
    )
}

@Composable
private fun RemoteLedStripContent(
    colors: ImmutableList<Color>,
    modifier: Modifier,
) {
    // auxColors is given the same colors as the main strip.
    ReceiverLedStrip(
        colors = colors,
        modifier = modifier,
        auxColors = colors,
    )
}

// Draws the remote LED strip revealed by a charging sweep, driven by [syncedProgress] or by
// its own progress animation when none is given.
@Composable
private fun ChargingRemoteLedStrip(
    colors: ImmutableList<Color>,
    syncedProgress: State<Float>?,
    modifier: Modifier,
) {
    val progress =
        syncedProgress
            ?: rememberChargingProgress(
                durationMillis = 1_850,
                key = "essential-remote-led-charge",
            )
    ReceiverLedStrip(
        colors = colors,
        modifier =
            modifier.drawWithContent {
                // The progress is read inside the draw block, so each change redraws without
                // recomposing. On a 200px strip, progress 0.25 shows only the left 50px.
                val revealedWidth = size.width * progress.value.coerceIn(0f, 1f)
                clipRect(right = revealedWidth) {
                    this@drawWithContent.drawContent()
                }
            },
        auxColors = colors,
    )
}
