/*
 * Draws the receiver artwork at the largest size that fits its constraints. Inside one centered
 * box it stacks a shadow, the LED strips, the below-dock LEDs, the receiver image and any lifted
 * remotes. Charging progress and strip palettes are computed once per side and passed to both the
 * LED layers and the remotes, so all of them animate in step. A hover position in artwork pixels
 * comes from a composition-local pointer in -1..1 space when one is provided. Otherwise the box
 * tracks the pointer itself, and that position is handed to both remotes.
 */
package com.veltanix.manager.ui_components.phase.receiver

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.veltanix.manager.features.essential_usb.EssentialRemoteState
import org.jetbrains.compose.resources.painterResource

/**
 * Defaults to null, so unless an ancestor provides a value, each artwork falls back to its own
 * pointer tracking.
 */
private val LocalRemoteHoverPointer: ProvidableCompositionLocal<Offset?> = staticCompositionLocalOf { null }

/**
 * boxScope must come from an enclosing BoxWithConstraints. The width is capped both by the
 * available width and by the available height times the ratio, so the artwork fits either way.
 */
@Composable
private fun EssentialReceiverArtworkContent(
    leftLedState: EssentialRemoteState,
    rightLedState: EssentialRemoteState,
    leftRemoteState: EssentialRemoteState,
    rightRemoteState: EssentialRemoteState,
    hoverRotationEnabled: Boolean,
    remoteHoverEnabled: Boolean,
    leftPose: LiftedRemotePose?,
    rightPose: LiftedRemotePose?,
    leftRemote: VanishingRemote?,
    rightRemote: VanishingRemote?,
    boxScope: BoxWithConstraintsScope
) {
    // 0.77969956 is the artwork's width / height ratio (1713 x 2197 px).
    val receiverWidth = minOf(
        boxScope.maxWidth,
        boxScope.maxHeight * 0.77969956f
    )
    // For example, with a 400 x 400 dp box the width is min(400, 311.9) = 311.9 dp, the height is
    // 400 dp and designScale is about 0.975.
    val receiverHeight = receiverWidth / 0.77969956f
    val density = LocalDensity.current
    // Scale relative to a 320 dp wide reference layout.
    val designScale = with(density) { receiverWidth.toPx() / 320.dp.toPx() }
    // Only when both sides use the expected dock LEDs does one shared progress drive both sides;
    // otherwise this is null.
    val dockChargingProgress = if (
        shouldUseExpectedDockLeds(leftLedState) &&
        shouldUseExpectedDockLeds(rightLedState)
    ) {
        rememberChargingProgress(1850, "essential-docked-charging-sync")
    } else null
    // When the shared dock progress exists, the per-side strip progress is not computed at all,
    // and the remote state of each side is ignored for charging.
    val leftChargingProgress = dockChargingProgress ?: rememberStripChargingProgress(leftRemoteState)
    val rightChargingProgress = dockChargingProgress ?: rememberStripChargingProgress(rightRemoteState)
    val leftStripPalette = rememberStripColors(leftRemoteState)
    val rightStripPalette = rememberStripColors(rightRemoteState)
    // The rotation modifier wraps the whole box, so every layer and both remotes tilt together.
    val viewportHoverEffect = if (hoverRotationEnabled) {
        Modifier.hoverRotationEffect(1f)
    } else {
        Modifier
    }
    val remoteHoverPointer = LocalRemoteHoverPointer.current
    // Remembered outside the branch, so the last fallback position survives recompositions that
    // switch between the shared and the fallback pointer.
    val fallbackHoverState = remember { mutableStateOf<Offset?>(null) }
    val fallbackHoverModifier = if (remoteHoverEnabled && remoteHoverPointer == null) {
        // Without a shared hover pointer, track the pointer over this box in artwork pixels.
        val onPointerEvent = remember {
            // The handler is remembered once and the pointerInput key is Unit, so the loop never
            // restarts. It reads the current box size on every event.
            PointerInputEventHandler {
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        val position = event.changes.firstOrNull()?.position
                        // An Exit event, a missing position or a zero-sized box clears the
                        // pointer, which also avoids dividing by zero. For example, (100, 200) in
                        // a 200 x 400 box maps to (856.5, 1098.5).
                        fallbackHoverState.value =
                            if (event.type == PointerEventType.Exit || position == null ||
                                size.width == 0 || size.height == 0
                            ) {
                                null
                            } else {
                                Offset(
                                    x = position.x / size.width * 1713f,
                                    y = position.y / size.height * 2197f
                                )
                            }
                    }
                }
            }
        }
        Modifier.pointerInput(Unit, onPointerEvent)
    } else {
        Modifier
    }
    // The shared pointer takes precedence over the fallback one. A shared (0, 0) maps to the
    // artwork centre (856.5, 1098.5), and (-1, -1) maps to (0, 0).
    val resolvedRemoteHoverPointer = if (!remoteHoverEnabled) {
        null
    } else {
        // Maps the shared pointer from -1..1 to artwork pixel coordinates.
        remoteHoverPointer?.let {
            Offset(
                x = (it.x + 1f) / 2f * 1713f,
                y = (it.y + 1f) / 2f * 2197f
            )
        } ?: fallbackHoverState.value
    }

    // Children paint in order: the shadow at the bottom, then the LED layers and the image, with
    // the lifted remotes on top.
    Box(
        modifier = Modifier
            .size(receiverWidth, receiverHeight)
            .then(viewportHoverEffect)
            .then(fallbackHoverModifier),
        contentAlignment = Alignment.Center
    ) {
        EssentialReceiverShadow(designScale = designScale)
        // The hasRemote flags tell the LED layer which sides currently have a lifted remote.
        EssentialReceiverLedLayer(
            leftLedState = leftLedState,
            rightLedState = rightLedState,
            leftStripPalette = leftStripPalette,
            rightStripPalette = rightStripPalette,
            leftChargingProgress = leftChargingProgress,
            rightChargingProgress = rightChargingProgress,
            designScale = designScale,
            leftHasRemote = leftPose != null,
            rightHasRemote = rightPose != null
        )
        EssentialReceiverBelowDockLedLayer(
            leftLedState = leftLedState,
            rightLedState = rightLedState,
            chargingProgress = dockChargingProgress,
            designScale = designScale
        )

        // A side counts here only when it has no lifted remote and takeIfVisible returns a value
        // for its LED state.
        val illustrationResource = illustrationResource(
            leftPose == null && leftLedState.takeIfVisible() != null,
            rightPose == null && rightLedState.takeIfVisible() != null
        )
        Image(
            painter = painterResource(illustrationResource),
            contentDescription = "Phase Essential receiver",
            contentScale = ContentScale.Fit,
            modifier = Modifier.fillMaxSize()
        )

        if (leftPose != null) {
            // When the side has a VanishingRemote, vanishProgress reads its progress, remembered
            // per instance; otherwise it is a constant 1f.
            LiftedRemote(
                side = RemoteSide.LEFT,
                state = leftRemoteState,
                pose = leftPose,
                stripPalette = leftStripPalette,
                chargingProgress = leftChargingProgress,
                designScale = designScale,
                hoverWorldPointer = resolvedRemoteHoverPointer,
                vanishProgress = leftRemote?.let { remember(it) { it::progress } }
                    ?: remember { { 1f } }
            )
        }
        if (rightPose != null) {
            LiftedRemote(
                side = RemoteSide.RIGHT,
                state = rightRemoteState,
                pose = rightPose,
                stripPalette = rightStripPalette,
                chargingProgress = rightChargingProgress,
                designScale = designScale,
                hoverWorldPointer = resolvedRemoteHoverPointer,
                vanishProgress = rightRemote?.let { remember(it) { it::progress } }
                    ?: remember { { 1f } }
            )
        }
    }
}
