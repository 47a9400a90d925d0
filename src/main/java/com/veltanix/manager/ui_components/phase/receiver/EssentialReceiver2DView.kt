/*
 * Draws a flat illustration of the receiver with up to two docked remotes, and of a single remote
 * on its own, by layering bitmap artwork with LED effects drawn in Compose. Each effect's colors
 * and animation follow a remote's state. Every offset and size is given in the artwork's own units
 * and multiplied by a scale taken from the measured width, so the overlays stay lined up with the
 * image at any size. Each remote's LED strip runs in one of three modes, and calibration takes
 * priority over charging. When both remotes charge, one shared progress state keeps their strips
 * and dock dots in step; otherwise each element makes its own looping 0-to-1 progress. Colors pass
 * through a filter that drops black or transparent entries, brightens the rest and falls back to
 * the theme's primary color.
 */
package com.veltanix.manager.ui_components.phase.receiver

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.veltanix.manager.features.essential_usb.EssentialRemoteState
import com.veltanix.manager.features.essential_usb.isDockedInExpectedSlot
import com.veltanix.manager.features.essential_usb.receiverLedColors
import com.veltanix.manager.product.phaseessential.resources.PhaseEssentialRes
import com.veltanix.manager.product.phaseessential.resources.illu_essential_2d_receiver_without_remotes
import com.veltanix.manager.product.phaseessential.resources.illu_phase_essential_remote
import com.veltanix.manager.ui_components.ReceiverLedStrip
import com.veltanix.manager.ui_components.layouts.BoxWithConstraints
import com.veltanix.manager.utils.illuminate
import com.veltanix.manager.utils.saturate

import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList

import org.jetbrains.compose.resources.painterResource

import kotlin.math.min

/**
 * Stacks the layers in a fixed order inside a box shaped like the receiver artwork. The
 * deck-button glows and dock dots come first so the receiver image covers them, and the remotes
 * come last so they sit on top. A null remote leaves its slot and dots empty, but its deck-button
 * glow still draws in white.
 */
@Composable
fun EssentialReceiver2DView(
    leftRemote: EssentialRemoteState?,
    rightRemote: EssentialRemoteState?,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(
        modifier = modifier.aspectRatio(0.59613836f),
        contentAlignment = Alignment.Center,
    ) {
        val artworkDp = maxWidth
        // Offsets below are in a 320-unit-wide space; a 160 dp wide view gives scale 0.5, so the
        // right remote's 92 dp offset becomes 46 dp.
        val scale = artworkDp.value / 320f
        // Both remotes charging share one progress so their animations stay in step.
        val chargingPairSyncProgress =
            if (leftRemote?.isCharging == true && rightRemote?.isCharging == true) {
                // This progress is remembered only inside this branch, so when either remote stops
                // or starts charging the shared animation is created anew and starts again from 0.
                rememberLedProgress(
                    durationMillis = 1850,
                    label = "essential-pairing-charging-sync",
                )
            } else {
                null
            }

        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            EssentialDeckButtonEmissionLight(
                remote = leftRemote,
                xOffset = (-91).dp,
                scale = scale,
            )
            EssentialDeckButtonEmissionLight(
                remote = rightRemote,
                xOffset = 90.dp,
                scale = scale,
            )
            EssentialRemoteDockLedDots(
                remote = leftRemote,
                swipeRightToLeft = true,
                xOffset = (-96).dp,
                syncedChargingProgress = chargingPairSyncProgress,
                scale = scale,
            )
            EssentialRemoteDockLedDots(
                remote = rightRemote,
                swipeRightToLeft = false,
                xOffset = 98.dp,
                syncedChargingProgress = chargingPairSyncProgress,
                scale = scale,
            )
            // Drawn after the glows and dots, so the artwork covers everything composed before it.
            Image(
                painter = painterResource(PhaseEssentialRes.drawable.illu_essential_2d_receiver_without_remotes),
                contentDescription = "Phase Essential receiver",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
            EssentialRemoteInReceiverSlot(
                remote = leftRemote,
                xOffset = (-92).dp,
                scale = scale,
                syncedChargingProgress = chargingPairSyncProgress,
            )
            EssentialRemoteInReceiverSlot(
                remote = rightRemote,
                xOffset = 92.dp,
                scale = scale,
                syncedChargingProgress = chargingPairSyncProgress,
            )
        }
    }
}

/**
 * Renders one remote alone in a 110-by-285 unit space, the same proportions as a docked remote,
 * with a slightly larger strip and no shared charging progress.
 */
@Composable
fun EssentialRemote2DView(
    remote: EssentialRemoteState,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(
        modifier = modifier.aspectRatio(110f / 285f),
        contentAlignment = Alignment.Center,
    ) {
        // One artwork unit in dp; at 220 dp width this is 2, so the strip becomes 10 by 220 dp,
        // placed 108 dp below center.
        val coordinateWidth = maxWidth.value / 110f
        val ledColors = remote.receiverLedColors().visibleOrDefault()
        // Keeps the strip at least 2 dp wide; below 44 dp of view width the 5-unit width would
        // fall under that floor.
        val ledWidth = maxOf(5.dp * coordinateWidth, 2.dp)

        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Composed before the remote image, so the image draws over the strip.
            EssentialRemoteLedStrip(
                ledColors = ledColors,
                isCharging = remote.isCharging,
                isCalibrating = remote.isCalibrating,
                syncedChargingProgress = null,
                modifier = Modifier
                    .offset(0.dp, 54.dp * coordinateWidth)
                    .size(ledWidth, 110.dp * coordinateWidth),
                scale = coordinateWidth,
            )
            Image(
                painter = painterResource(PhaseEssentialRes.drawable.illu_phase_essential_remote),
                contentDescription = "Phase Essential remote",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }
    }
}

/**
 * Places one remote in its slot as a 110-by-285 unit box, shifted sideways by xOffset and 55 units
 * down from center, with the LED strip composed under the remote artwork. Returns without drawing
 * when no remote is present.
 */
@Composable
private fun BoxScope.EssentialRemoteInReceiverSlot(
    remote: EssentialRemoteState?,
    xOffset: Dp,
    syncedChargingProgress: State<Float>?,
    scale: Float,
) {
    if (remote == null) return
    // visibleOrDefault never returns an empty list, so the strip always has at least one color.
    val ledColors = remote.receiverLedColors().visibleOrDefault()
    Box(
        modifier = Modifier
            .align(Alignment.Center)
            .offset(xOffset * scale, 55.dp * scale)
            .size(110.dp * scale, 285.dp * scale),
        contentAlignment = Alignment.Center,
    ) {
        EssentialRemoteLedStrip(
            ledColors = ledColors,
            isCharging = remote.isCharging,
            isCalibrating = remote.isCalibrating,
            syncedChargingProgress = syncedChargingProgress,
            modifier = Modifier
                .offset(0.dp, 52.dp * scale)
                .size(4.dp * scale, 100.dp * scale),
            scale = scale,
        )
        Image(
            painter = painterResource(PhaseEssentialRes.drawable.illu_phase_essential_remote),
            contentDescription = "Phase Essential remote",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
        )
    }
}

/**
 * Draws a soft circular glow 58 units across, placed 129 units above center. Unbounded blur edges
 * let it spread past its box.
 */
@Composable
private fun EssentialDeckButtonEmissionLight(
    remote: EssentialRemoteState?,
    xOffset: Dp,
    scale: Float,
) {
    // A null remote gives an empty list here, which leads to the white fallback below.
    val deckButtonLedColors = remote?.receiverLedColors().orEmpty().visibleEssentialLedColors()
    val deckButtonLedColor = if (remote?.shouldUseDeckButtonLedColor() == true) {
        // Only a paired remote docked in its expected slot tints the glow, using its first visible
        // brightened color; in every other case the glow stays white.
        deckButtonLedColors.firstOrNull { it.isVisibleLedColor() } ?: Color.White
    } else {
        Color.White
    }
    Box(
        modifier = Modifier
            .offset(xOffset * scale, (-129).dp * scale)
            .size(58.dp * scale)
            .blur(radius = 9.dp * scale, edgeTreatment = BlurredEdgeTreatment.Unbounded)
            .background(deckButtonLedColor.illuminate(0.20f), CircleShape),
    )
}

private fun EssentialRemoteState.shouldUseDeckButtonLedColor(): Boolean {
    return isPaired && isDockedInExpectedSlot()
}

/**
 * Clips everything to a rounded rectangle, so the glow, sweep and calibration bar never draw past
 * the strip. A dim grey base is always drawn first so that unlit areas still read as a strip.
 * Calibration wins when both calibrating and charging are set.
 */
@Composable
private fun EssentialRemoteLedStrip(
    ledColors: ImmutableList<Color>,
    isCharging: Boolean,
    isCalibrating: Boolean,
    syncedChargingProgress: State<Float>?,
    modifier: Modifier,
    scale: Float,
) {
    Box(
        modifier = modifier.clip(RoundedCornerShape(2.dp * scale)),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(LED_OFF_COLOR.copy(alpha = 0.62f)),
        )
        when {
            isCalibrating -> {
                RemoteLedStripGlow(ledColors, scale)
                RemoteLedStripContent(ledColors, Modifier.fillMaxSize())
                CalibratingRemoteLedStrip()
            }

            isCharging -> {
                // A blurred copy at 92 percent alpha under a sharp copy forms the glow; both
                // receive the same optional shared progress.
                ChargingRemoteLedStrip(
                    ledColors = ledColors,
                    syncedProgress = syncedChargingProgress,
                    modifier = Modifier
                        .fillMaxSize()
                        .blur(radius = 5.dp * scale, edgeTreatment = BlurredEdgeTreatment.Unbounded)
                        .graphicsLayer(alpha = 0.92f),
                )
                ChargingRemoteLedStrip(
                    ledColors = ledColors,
                    syncedProgress = syncedChargingProgress,
                    modifier = Modifier.fillMaxSize(),
                )
            }

            else -> {
                RemoteLedStripGlow(ledColors, scale)
                RemoteLedStripContent(ledColors, Modifier.fillMaxSize())
            }
        }
    }
}

/**
 * Draws a row of five dots, 42 by 6 units, placed 215 units below center. The row is drawn twice,
 * blurred and then sharp, to give a glow. Returns without drawing for a null remote.
 */
@Composable
private fun EssentialRemoteDockLedDots(
    remote: EssentialRemoteState?,
    swipeRightToLeft: Boolean,
    xOffset: Dp,
    syncedChargingProgress: State<Float>?,
    scale: Float,
) {
    if (remote == null) return

    // The sweep runs only while the remote charges in its expected slot; in any other state all
    // five dots stay steadily lit.
    val isLoading = remote.isCharging && remote.isDockedInExpectedSlot()
    // While loading, the shared progress is used if there is one, and otherwise a local 1100 ms
    // progress. When not loading, the progress is null and nothing is animated.
    val progress = syncedChargingProgress?.takeIf { isLoading }
        ?: remote.takeIf { isLoading }?.let {
            rememberLedProgress(
                durationMillis = 1100,
                label = "essential-pairing-dock-led-loading",
            )
        }

    Box(
        modifier = Modifier
            .offset(xOffset * scale, 215.dp * scale)
            .size(42.dp * scale, 6.dp * scale),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .blur(radius = 5.dp * scale, edgeTreatment = BlurredEdgeTreatment.Unbounded)
                .graphicsLayer(alpha = 0.84f)
                .dockLedDotsBackground(isLoading, progress, swipeRightToLeft),
        )
        Box(
            modifier = Modifier
                .fillMaxSize()
                .dockLedDotsBackground(isLoading, progress, swipeRightToLeft),
        )
    }
}

private fun Modifier.dockLedDotsBackground(
    isLoading: Boolean,
    progress: State<Float>?,
    swipeRightToLeft: Boolean,
): Modifier = this.drawBehind {
    val activeLeds = if (isLoading) {
        dockActiveLeds(
            progress = progress?.value ?: 0f,
            swipeRightToLeft = swipeRightToLeft,
        )
    } else {
        BooleanArray(5) { true }
    }
    // The radius fits both the height and a fifth of the width scaled by 0.68. Example at 42 by 6:
    // the width term 5.712 is below 6, so the radius is 2.856. Travel is (42 − 5.569) / 4 ≈ 9.11,
    // giving centers at 2.86, 11.96 and so on up to 39.29.
    val dotRadius = min(size.height, size.width / 5f * 0.68f) / 2f
    val travel = (size.width - dotRadius * 1.95f) / 4f
    val centerY = size.height / 2f

    for (index in 0 until 5) {
        val centerX = dotRadius + travel * index
        drawCircle(
            color = if (activeLeds[index]) {
                Color.White
            } else {
                LED_OFF_COLOR.copy(alpha = 0.35f)
            },
            radius = dotRadius,
            center = Offset(centerX, centerY),
        )
    }
}

// A three-dot window sweeps across the five dots during the first part of the cycle; the rest stays dark.
private fun dockActiveLeds(
    progress: Float,
    swipeRightToLeft: Boolean,
): BooleanArray {
    // Starts all false, so the early return for the tail of the cycle leaves every dot dark.
    val activeLeds = BooleanArray(5)
    val travelProgress = 0.82f
    if (progress >= travelProgress) return activeLeds

    // Stretches progress 0 to 0.82 over 0 to 1, which maps onto nine head positions, 0 through 8.
    val normalizedProgress = (progress / travelProgress).coerceIn(0f, 1f)
    val travelPositions = 9
    val head = (normalizedProgress * travelPositions).toInt().coerceIn(0, travelPositions - 1)

    // Lights the three indices just behind head. Example: progress 0.41 normalizes to 0.5, so head
    // is 4 and indices 1, 2 and 3 light. At head 0 all three indices are negative, and at head 8
    // they are 5 to 7. Out-of-range indices are skipped, so the window slides in from one end and
    // out past the other.
    for (offset in -3..-1) {
        val sourceIndex = head + offset
        // Mirroring with 4 minus the index runs the same sweep in the opposite direction.
        val displayIndex = if (swipeRightToLeft) 4 - sourceIndex else sourceIndex
        if (displayIndex in activeLeds.indices) {
            activeLeds[displayIndex] = true
        }
    }

    return activeLeds
}

/**
 * A blurred copy of the strip at 92 percent alpha, composed under the sharp copy to form a glow.
 */
@Composable
private fun RemoteLedStripGlow(
    ledColors: ImmutableList<Color>,
    scale: Float,
) {
    RemoteLedStripContent(
        ledColors = ledColors,
        modifier = Modifier
            .fillMaxSize()
            .blur(radius = 5.dp * scale, edgeTreatment = BlurredEdgeTreatment.Unbounded)
            .graphicsLayer(alpha = 0.92f),
    )
}

/**
 * Passes the same list as both the LED colors and the layer colors of the shared strip.
 */
@Composable
private fun RemoteLedStripContent(
    ledColors: ImmutableList<Color>,
    modifier: Modifier,
) {
    ReceiverLedStrip(
        ledColors = ledColors,
        modifier = modifier,
        layerColors = ledColors,
    )
}

@Composable
private fun ChargingRemoteLedStrip(
    ledColors: ImmutableList<Color>,
    syncedProgress: State<Float>?,
    modifier: Modifier,
) {
    // Uses the shared progress when given; otherwise this strip makes its own 1850 ms loop.
    val progress = syncedProgress ?: rememberLedProgress(
        durationMillis = 1850,
        label = "essential-pairing-remote-led-charge",
    )

    // Only the segment between head and tail of the charging sweep is drawn.
    val drawChargingSegment: ContentDrawScope.() -> Unit = remember(progress) {
        segment@{
            val rawProgress = progress.value
            // The sweep completes at 72 percent of the cycle and then holds its final position;
            // raw 0.36 gives 0.5, and raw 0.9 gives 1.
            val cycleProgress = (rawProgress / 0.72f).coerceAtMost(1f)
            val head = chargingLedHead(cycleProgress).coerceIn(0f, 1f) * size.height
            val tail = chargingLedTail(cycleProgress).coerceIn(0f, 1f) * size.height
            // When the segment is empty or inverted, none of the strip content is drawn and only
            // the grey base shows.
            if (tail > head) {
                clipRect(top = head, bottom = tail) {
                    this@segment.drawContent()
                }
                drawChargingLedEdgeFade(head, tail)
            }
        }
    }

    ReceiverLedStrip(
        ledColors = ledColors,
        modifier = modifier.drawWithContent(drawChargingSegment),
        layerColors = ledColors,
    )
}

/**
 * Shades both ends of the visible segment with grey that fades to transparent toward the middle,
 * softening the hard edge left by the clip.
 */
private fun DrawScope.drawChargingLedEdgeFade(
    head: Float,
    tail: Float,
) {
    val segmentHeight = tail - head
    // The fade is 14 percent of the strip height but at most half the segment, so the two fades
    // never overlap. On a 100 px strip with a 20 px segment, each fade is 10 px.
    val fadeHeight = (size.height * 0.14f).coerceAtMost(segmentHeight / 2f)
    if (fadeHeight <= 0f) return

    drawRect(
        brush = Brush.verticalGradient(
            colors = listOf(
                LED_OFF_COLOR.copy(alpha = 0.32f),
                Color.Transparent,
            ),
            startY = head,
            endY = head + fadeHeight,
        ),
        topLeft = Offset(0f, head),
        size = Size(size.width, fadeHeight),
    )

    drawRect(
        brush = Brush.verticalGradient(
            colors = listOf(
                Color.Transparent,
                LED_OFF_COLOR.copy(alpha = 0.32f),
            ),
            startY = tail - fadeHeight,
            endY = tail,
        ),
        topLeft = Offset(0f, tail - fadeHeight),
        size = Size(size.width, fadeHeight),
    )
}

/**
 * Overlays the lit strip with a bar two modules tall. In reverse repeat mode it travels from
 * bottom to top and back, each pass taking 560 ms.
 */
@Composable
private fun CalibratingRemoteLedStrip() {
    val progress = rememberLedProgress(
        durationMillis = 560,
        label = "essential-pairing-remote-led-calibration",
        repeatMode = RepeatMode.Reverse,
    )

    val drawCalibrationLed: ContentDrawScope.() -> Unit = remember(progress) {
        {
            val animationProgress = progress.value
            val moduleHeight = size.height / 10f
            val travelLedCount = 2f
            val ledHeight = moduleHeight * travelLedCount
            val moduleGap = ledHeight * 0.12f
            // At both ends only moduleGap of the bar stays inside the strip. On a 100 px strip the
            // bar is 20 px and the gap 2.4 px, so the bar's top moves from 97.6 to −17.6 while the
            // parent clip hides the overflow.
            val startY = size.height - moduleGap
            val endY = -ledHeight + moduleGap
            // Hold briefly at both ends before travelling.
            val edgePauseProgress = 0.08f
            // Holds for the first and last 8 percent of each pass and rescales the middle to 0..1;
            // progress 0.5 gives 0.42 / 0.84 = 0.5.
            val normalizedProgress = when {
                animationProgress < edgePauseProgress -> 0f
                animationProgress > 1f - edgePauseProgress -> 1f
                else -> (animationProgress - edgePauseProgress) / (1f - edgePauseProgress * 2f)
            }
            // Easing is applied to the position, not the time, so the bar's speed changes along
            // its path.
            val easedProgress = CalibrationLedEasing.transform(normalizedProgress)
            val ledTop = startY + (endY - startY) * easedProgress

            drawRoundRect(
                color = Color(0xFF585658),
                topLeft = Offset(0f, ledTop),
                size = Size(size.width, ledHeight),
                cornerRadius = CornerRadius(size.width / 2f),
            )
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .drawWithContent(drawCalibrationLed),
    )
}

/**
 * Returns a linear 0-to-1 progress that repeats forever. Restart jumps back to 0 at the end of
 * each cycle, while Reverse runs back down to 0. The label names both the transition and, with a
 * suffix, its animation.
 */
@Composable
private fun rememberLedProgress(
    durationMillis: Int,
    label: String,
    repeatMode: RepeatMode = RepeatMode.Restart,
): State<Float> {
    val transition = rememberInfiniteTransition(label = label)
    return transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = durationMillis, easing = LinearEasing),
            repeatMode = repeatMode,
        ),
        label = "$label-progress",
    )
}

/**
 * Composable only because the fallback reads MaterialTheme. The result is never empty, and the
 * fallback is brightened the same way as the remote's own colors.
 */
@Composable
private fun List<Color>.visibleOrDefault(): ImmutableList<Color> {
    val colors = visibleEssentialLedColors()
    return if (colors.isEmpty()) {
        listOf(MaterialTheme.colorScheme.primary.toBrightEssentialLedColor())
    } else {
        colors
    }.toImmutableList()
}

/**
 * Drops entries that are fully transparent or have all color channels at zero, then brightens the
 * ones that remain.
 */
private fun List<Color>.visibleEssentialLedColors(): List<Color> {
    return this
        .filter { it.isVisibleLedColor() }
        .map { it.toBrightEssentialLedColor() }
}

/**
 * Applies saturate and then illuminate with fixed amounts; every LED color and the theme fallback
 * go through this.
 */
private fun Color.toBrightEssentialLedColor(): Color = this.saturate(0.2f).illuminate(0.10f)

/**
 * Pure black or zero alpha counts as an unlit LED.
 */
private fun Color.isVisibleLedColor(): Boolean = alpha > 0f && (red > 0f || green > 0f || blue > 0f)

/**
 * An ease-in curve: it starts slowly and speeds up toward the end of the range.
 */
private val CalibrationLedEasing = CubicBezierEasing(0.4f, 0f, 1f, 1f)
/**
 * Grey for unlit parts, used at 0.62 alpha for the strip base, 0.35 for dark dots and 0.32 for the
 * segment fades.
 */
private val LED_OFF_COLOR = Color(0xFF9E9E9E)
