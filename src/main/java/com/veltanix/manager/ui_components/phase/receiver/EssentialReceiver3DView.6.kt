/*
 * Draws the LED strips for two remotes and for the receiver dock beneath them. The dock layer
 * lights each dock strip only when its visible remote is charging and reports expected dock LEDs,
 * and it places both strips at design offsets multiplied by scale. RemoteLedStrip draws a grey
 * unlit backing, then at most one overlay: calibrating, charging with a blurred glow copy, or
 * steady colours. Every charging strip receives the same syncedChargingProgress State.
 */
package com.veltanix.manager.ui_components.phase.receiver

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.veltanix.manager.features.essential_usb.EssentialRemoteState
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList

@Composable
private fun EssentialReceiverBelowDockLedLayer(
    leftRemote: EssentialRemoteState,
    rightRemote: EssentialRemoteState,
    syncedChargingProgress: State<Float>,
    scale: Float,
) {
    // A null result makes the charging checks below false, so that side's dock strip is still
    // drawn, just not charging.
    val visibleLeftRemote = leftRemote.takeIfVisible()
    val visibleRightRemote = rightRemote.takeIfVisible()

    val leftCharging = visibleLeftRemote?.isCharging == true && visibleLeftRemote.shouldUseExpectedDockLeds()

    // Offsets are design units times scale. At scale 1.5 the left strip lands at -15.dp, 202.5.dp
    // and the right one at 168.dp, 192.dp.
    ReceiverDockLedStrip(
        charging = leftCharging,
        isLeft = true,
        syncedChargingProgress = syncedChargingProgress,
        xOffset = (-10f * scale).dp,
        yOffset = (135f * scale).dp,
        rotationZ = -2f,
        scale = scale,
    )

    val rightCharging = visibleRightRemote?.isCharging == true && visibleRightRemote.shouldUseExpectedDockLeds()

    ReceiverDockLedStrip(
        charging = rightCharging,
        isLeft = false,
        syncedChargingProgress = syncedChargingProgress,
        xOffset = (112f * scale).dp,
        yOffset = (128f * scale).dp,
        rotationZ = -2f,
        scale = scale,
    )
}

@Composable
private fun RemoteLedStrip(
    hasRemote: Boolean,
    colors: ImmutableList<Color>,
    isCharging: Boolean,
    isCalibrating: Boolean,
    syncedChargingProgress: State<Float>,
    xOffset: Dp,
    yOffset: Dp,
    rotationZ: Float,
    scale: Float,
) {
    // Without a remote nothing at all is drawn, not even the grey backing.
    if (!hasRemote) return

    // If every colour fails isVisibleLedColor, no branch below matches and only the backing shows.
    val visibleColors = colors
        .filter { it.isVisibleLedColor() }
        .toImmutableList()

    Box(
        modifier = Modifier
            .offset(xOffset, yOffset)
            .graphicsLayer(rotationZ = rotationZ)
            .size(
                width = RemoteLedStripWidth * scale,
                height = RemoteLedStripHeight * scale,
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // Drawn first so every overlay paints on top of this unlit grey.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    color = LedOffColor.copy(alpha = 0.62f),
                    shape = RoundedCornerShape((2f * scale).dp)
                )
        )

        // Branch order is priority: a remote that is both calibrating and charging shows only the
        // calibrating look.
        when {
            isCalibrating && visibleColors.isNotEmpty() -> {
                RemoteLedStripGlow(
                    colors = visibleColors,
                    scale = scale,
                )

                RemoteLedStripContent(
                    colors = visibleColors,
                    modifier = Modifier.fillMaxSize()
                )

                // Comes last so the calibrating effect sits above the glow and the colours.
                CalibratingRemoteLedStrip()
            }

            // Charging draws a blurred, slightly transparent copy under the sharp strip as a glow.
            isCharging && visibleColors.isNotEmpty() -> {
                // Unbounded lets the blur spread past the strip's box instead of being clipped at
                // its edges. The radius follows scale, for example 5.dp at scale 1 and 10.dp at
                // scale 2.
                ChargingRemoteLedStrip(
                    colors = visibleColors,
                    syncedChargingProgress = syncedChargingProgress,
                    modifier = Modifier
                        .fillMaxSize()
                        .blur(
                            radius = (5f * scale).dp,
                            edgeTreatment = BlurredEdgeTreatment.Unbounded,
                        )
                        .graphicsLayer(alpha = 0.92f)
                )

                ChargingRemoteLedStrip(
                    colors = visibleColors,
                    syncedChargingProgress = syncedChargingProgress,
                    modifier = Modifier.fillMaxSize()
                )
            }

            // Steady state when neither calibrating nor charging: a glow under the plain colours.
            visibleColors.isNotEmpty() -> {
                RemoteLedStripGlow(
                    colors = visibleColors,
                    scale = scale,
                )

                RemoteLedStripContent(
                    colors = visibleColors,
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
    }
}

/**
 * Opaque grey, drawn at 0.62 alpha as the unlit strip backing.
 */
private val LedOffColor = Color(0xFF9E9E9E)
