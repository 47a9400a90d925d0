/*
 * Draws the animated LED visuals of a remote: a charging strip whose visible band follows a
 * caller-supplied sweep state, a calibration strip that loops one grey LED through the strip by
 * itself, and a glow whose shape morphs with a reveal progress. The charging strip stacks three
 * full-size columns, one coloured segment per colour plus two shading layers. Its draw modifier
 * then clips them to a band between head and tail positions and lays the fade from
 * drawChargingLedEdgeFade over the top of the band. The calibration strip owns its Animatable and
 * restarts it forever. The emission light takes every animated value from its caller.
 */
package com.veltanix.manager.ui_components.phase.receiver

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import kotlinx.collections.immutable.ImmutableList

/**
 * Used twice by the calibration strip: once as the tween easing and again through transform on the
 * held progress, so the LED position is eased on top of an already eased value.
 */
private val CalibrationLedEasing = CubicBezierEasing(0.4f, 0f, 1f, 1f)

@Composable
private fun ChargingRemoteLedStrip(
    safeChargingLedColors: ImmutableList<Color>,
    chargingSweep: State<Float>,
    modifier: Modifier
) {
    Box(
        modifier = modifier
            .graphicsLayer {
                // Offscreen compositing renders the strip into its own buffer, so the clipped band
                // and the black edge fade blend only with the strip's own layers, while the pill
                // shape clip rounds both ends.
                shape = RoundedCornerShape(Dimensions.ThreeDPill)
                clip = true
                compositingStrategy = CompositingStrategy.Offscreen
            }
            .background(Color.Transparent)
            .drawWithContent {
                // Maps the sweep so the band finishes moving at 72% of it: sweep 0.36 gives 0.5,
                // and any sweep at or above 0.72 gives 1. There is no lower bound, but head and
                // tail are clamped below.
                val progress = (chargingSweep.value / 0.72f)
                    .coerceAtMost(1f)
                // Head and tail become pixel rows: with height 200 and a head value of 0.25, headY
                // is 50.
                val headY = size.height * chargingLedHead(progress).coerceIn(0f, 1f)
                val tailY = size.height * chargingLedTail(progress).coerceIn(0f, 1f)
                // When tail is at or above head, neither the content nor the fade is drawn, so the
                // strip shows nothing but its transparent background.
                if (tailY > headY) {
                    clipRect(
                        top = headY,
                        bottom = tailY,
                        clipOp = ClipOp.Intersect
                    ) {
                        // Draws the three columns, restricted to rows between headY and tailY.
                        this@drawWithContent.drawContent()
                    }
                    // Drawn after the content so the dark gradient sits over the top of the lit
                    // band.
                    drawChargingLedEdgeFade(top = headY, bottom = tailY)
                }
            }
    ) {
        // One equal-weight segment per colour, top to bottom in list order; an empty list draws no
        // segments. Each segment starts at 96% alpha on its left edge.
        Column(
            modifier = Modifier.matchParentSize(),
            verticalArrangement = Arrangement.spacedBy(0.dp)
        ) {
            repeat(safeChargingLedColors.size) { index ->
                val color = safeChargingLedColors[index]
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .background(
                            Brush.horizontalGradient(
                                colors = listOf(
                                    color.copy(alpha = 0.96f),
                                    color,
                                    color
                                )
                            )
                        )
                )
            }
        }
        // A shading layer over the colours. Each radial gradient centres on its own segment with a
        // 300px radius: it stays clear within 105px of the centre and darkens to 74% black at
        // 300px and beyond.
        Column(
            modifier = Modifier.matchParentSize(),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(0.dp)
        ) {
            repeat(safeChargingLedColors.size) {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .background(
                            Brush.radialGradient(
                                0f to Color.Transparent,
                                0.35f to Color.Transparent,
                                0.58f to Color.Black.copy(alpha = 0.14f),
                                0.78f to Color.Black.copy(alpha = 0.42f),
                                1f to Color.Black.copy(alpha = 0.74f),
                                radius = 300f
                            )
                        )
                )
            }
        }
        // An identical second shading layer stacked on the first, so the darkening compounds.
        Column(
            modifier = Modifier.matchParentSize(),
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.spacedBy(0.dp)
        ) {
            repeat(safeChargingLedColors.size) {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .background(
                            Brush.radialGradient(
                                0f to Color.Transparent,
                                0.35f to Color.Transparent,
                                0.58f to Color.Black.copy(alpha = 0.14f),
                                0.78f to Color.Black.copy(alpha = 0.42f),
                                1f to Color.Black.copy(alpha = 0.74f),
                                radius = 300f
                            )
                        )
                )
            }
        }
    }
}

/**
 * The fade is 22% of the strip height but never under 12dp, and never taller than the band. With
 * height 200 and 12dp equal to 24px, the edge is 44px, and a 30px band gets a 30px fade.
 */
private fun DrawScope.drawChargingLedEdgeFade(
    top: Float,
    bottom: Float
) {
    val depth = size.height
    val edgeSize = (depth * 0.22f).coerceAtLeast(12.dp.toPx())
    val visibleHeight = (bottom - top).coerceAtMost(edgeSize)
    // Guards against an empty or inverted band, which would give a zero or negative rect.
    if (visibleHeight <= 0f) return

    drawRect(
        brush = Brush.verticalGradient(
            colorStops = arrayOf(
                0f to Color.Black.copy(alpha = 0.92f),
                0.52f to Color.Black.copy(alpha = 0.50f),
                1f to Color.Transparent
            ),
            startY = top,
            endY = top + visibleHeight
        ),
        topLeft = Offset(0f, top),
        size = Size(size.width, visibleHeight)
    )
}

@Composable
private fun CalibratingRemoteLedStrip() {
    // Remembered so the animation value survives recomposition. Reading it through asState inside
    // drawWithContent only redraws and does not recompose.
    val calibrationSweep = remember { Animatable(0f) }
    val calibrationProgress = calibrationSweep.asState()

    // Keyed on Unit, so the loop starts once when the strip enters composition and is cancelled
    // when it leaves.
    LaunchedEffect(Unit) {
        while (true) {
            // Snapping back to 0 restarts every 36-second run from the bottom position.
            calibrationSweep.snapTo(0f)
            calibrationSweep.animateTo(
                targetValue = 1f,
                animationSpec = tween(
                    durationMillis = 36_000,
                    easing = CalibrationLedEasing
                )
            )
        }
    }

    Box(
        modifier = Modifier
            .graphicsLayer {
                shape = RoundedCornerShape(Dimensions.ThreeDPill)
                clip = true
                compositingStrategy = CompositingStrategy.Offscreen
            }
            .background(Color.Transparent)
            .drawWithContent {
                val progress = calibrationProgress.value
                // The LED is two tenths of the strip height, and overscan is 12% of that. With
                // height 100, ledHeight is 20, overscan 2.4, topY 97.6 and bottomY -17.6. The LED
                // therefore starts with only 2.4px visible at the bottom and ends with 2.4px
                // visible at the top.
                val ledHeight = (size.height / 10f) * 2f
                val overscan = ledHeight * 0.12f
                val topY = size.height - overscan
                val bottomY = -ledHeight + overscan
                // Hold at each end for the first and last 8% of the sweep
                val runProgress = when {
                    // With progress 0.5, runProgress is (0.5 - 0.08) / 0.84 = 0.5.
                    progress < 0.08f -> 0f
                    progress > 0.92f -> 1f
                    else -> (progress - 0.08f) / (1f - 0.08f * 2f)
                }
                val y = topY + ((bottomY - topY) * CalibrationLedEasing.transform(runProgress))

                // The corner radius is half the width, so the ends are fully round whenever
                // ledHeight is at least the width.
                drawRoundRect(
                    color = Color(0xFF585658),
                    topLeft = Offset(x = 0f, y = y),
                    size = Size(size.width, ledHeight),
                    cornerRadius = CornerRadius(size.width / 2f, size.width / 2f)
                )
            }
    )
}

@Suppress("RestrictedApi")
@Composable
private fun RemoteButtonEmissionLight(
    safeChargingLedColors: ImmutableList<Color>,
    ledLayerVisible: Boolean,
    ledRevealProgress: Float,
    pulse: Float,
    opacity: Float
) {
    // Only the first colour tints the glow. The fixed colour is the fallback for an empty list.
    val ledColor = safeChargingLedColors.firstOrNull() ?: Color(0xFF8BD6B9)
    val animatedProgress = ledRevealProgress
    val progressExpansion = (1f - animatedProgress)
    // At reveal 0: stroke 144, radiusX 96, radiusY 122, centerY 120, crossY 148, bottomY 176. At
    // reveal 1: stroke 38 + 12 * pulse, radiusX 190, radiusY 122, and centerY, crossY and bottomY
    // all 165. The pulse only thickens the bar as the reveal completes.
    val strokeWidth = lerp(144f, 38f, animatedProgress) + (12f * pulse * animatedProgress)
    val radiusX = lerp(52f, 190f, animatedProgress) + (44f * progressExpansion)
    val radiusY = lerp(78f, 122f, animatedProgress) + (44f * progressExpansion)
    val centerY = lerp(190f, 165f, animatedProgress) - (70f * progressExpansion)
    val crossY = centerY + (28f * progressExpansion)
    val bottomY = centerY + (56f * progressExpansion)

    // Opacity is applied both by the alpha modifier and inside every colour's alpha, so at opacity
    // 0.5 the glow shows at about a quarter strength.
    Canvas(modifier = Modifier.alpha(opacity)) {
        // A hidden layer still takes part in layout but draws nothing.
        if (!ledLayerVisible) return@Canvas

        val coreRadiusX = radiusX * 0.28f
        val coreRadiusY = radiusY * 0.28f

        // Outer halo at 1.35 times the radii, fading to transparent at its rim.
        drawOval(
            brush = Brush.radialGradient(
                colors = listOf(
                    ledColor.copy(alpha = 0.92f * opacity),
                    ledColor.copy(alpha = 0.34f * opacity),
                    ledColor.copy(alpha = 0f)
                ),
                center = Offset(size.width / 2f, centerY),
                radiusX = radiusX * 1.35f,
                radiusY = radiusY * 1.35f
            ),
            topLeft = Offset(
                size.width / 2f - radiusX * 1.35f,
                centerY - radiusY * 1.35f
            ),
            size = Size(radiusX * 2.7f, radiusY * 2.7f)
        )
        // A horizontal bar 4.5 radiusX wide and strokeWidth tall, centred on crossY. It is white
        // in the middle, fades at both ends, and its half-height corners make it a capsule.
        drawRoundRect(
            brush = Brush.horizontalGradient(
                colors = listOf(
                    ledColor.copy(alpha = 0f),
                    ledColor.copy(alpha = 0.70f * opacity),
                    Color.White.copy(alpha = 0.82f * opacity),
                    ledColor.copy(alpha = 0.70f * opacity),
                    ledColor.copy(alpha = 0f)
                ),
                startX = size.width / 2f - radiusX * 2.25f,
                endX = size.width / 2f + radiusX * 2.25f
            ),
            topLeft = Offset(size.width / 2f - radiusX * 2.25f, crossY - strokeWidth / 2f),
            size = Size(radiusX * 4.5f, strokeWidth),
            cornerRadius = CornerRadius(strokeWidth / 2f, strokeWidth / 2f)
        )
        // A flattened glow at bottomY, 0.82 radiusX by 0.42 radiusY.
        drawOval(
            brush = Brush.radialGradient(
                colors = listOf(
                    ledColor.copy(alpha = 0.54f * opacity),
                    ledColor.copy(alpha = 0.18f * opacity),
                    ledColor.copy(alpha = 0f)
                ),
                center = Offset(size.width / 2f, bottomY),
                radiusX = radiusX * 0.82f,
                radiusY = radiusY * 0.42f
            ),
            topLeft = Offset(
                size.width / 2f - radiusX * 0.82f,
                bottomY - radiusY * 0.42f
            ),
            size = Size(radiusX * 1.64f, radiusY * 0.84f)
        )
        // Hot core at crossY. Its radii are 0.28 × 2.1 = 0.588 of the main radii, and it runs from
        // white to transparent.
        drawOval(
            brush = Brush.radialGradient(
                colors = listOf(
                    Color.White.copy(alpha = 1f * opacity),
                    ledColor.copy(alpha = 0.86f * opacity),
                    ledColor.copy(alpha = 0.36f * opacity),
                    ledColor.copy(alpha = 0f)
                ),
                center = Offset(size.width / 2f, crossY),
                radiusX = coreRadiusX * 2.1f,
                radiusY = coreRadiusY * 2.1f
            ),
            topLeft = Offset(
                size.width / 2f - coreRadiusX * 2.1f,
                crossY - coreRadiusY * 2.1f
            ),
            size = Size(coreRadiusX * 4.2f, coreRadiusY * 4.2f)
        )
    }
}

/**
 * The fraction is not clamped, so values outside 0 to 1 extrapolate. lerp(144, 38, 0.5) gives 91.
 */
private fun lerp(start: Float, stop: Float, fraction: Float): Float {
    return start + fraction * (stop - start)
}

/**
 * Immutable value holding four corner offsets with depth, facing, visibility, colour and priority
 * fields. As a data class it gets structural equality, hashCode and copy.
 */
data class Quad3DSpec(
    val p1: Offset,
    val p2: Offset,
    val p3: Offset,
    val p4: Offset,
    val depth: Float,
    val isFront: Boolean,
    val frontVisibility: Float,
    val baseColor: Color,
    val renderPriority: Int
)
