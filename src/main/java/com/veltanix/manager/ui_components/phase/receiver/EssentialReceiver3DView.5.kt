/*
 * Draws parts of a receiver illustration with Compose: a blurred drop shadow, LED strips and
 * button glows for the left and right remotes, and lifted cutout images. The cutout path works in
 * a fixed artwork pixel space that inArtworkPixels maps onto the canvas, so per-side pixel offsets
 * line up with the artwork whatever the canvas size. The composables scale every dp offset and
 * size by fake. Both remote states go through takeIfVisible once, and those filtered values feed
 * the strips and the glows alike.
 */
package com.veltanix.manager.ui_components.phase.receiver

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.veltanix.manager.features.essential_usb.EssentialRemoteState
import kotlin.math.roundToInt
import kotlinx.collections.immutable.ImmutableList

/**
 * Draws the cutout at the side's artwork pixel position, raised by fake artwork pixels; because
 * the clip is applied inside the translate, the kept path moves up together with the image.
 */
private fun DrawScope.drawLiftedCutout(
    cutout: ImageBitmap,
    side: RemoteSide,
    kept: Path,
    fake: Float,
) {
    val offset = Offset(side.cutoutLeftPx, side.cutoutTopPx)
    inArtworkPixels {
        translate(top = -fake) {
            clipPath(kept) {
                drawImage(image = cutout, topLeft = offset)
            }
        }
    }
}

// Runs the block in the 1713 x 2197 artwork pixel space, scaled to fit and centred in the canvas.
private fun DrawScope.inArtworkPixels(block: DrawScope.() -> Unit) {
    // For a 1000 x 1000 canvas the height limits the scale (0.4552), giving a 780 x 1000 box with
    // left 110 and top 0.
    val scale = minOf(
        size.width / 1713f,
        size.height / 2197f,
    )
    val drawWidth = (1713f * scale).roundToInt()
    val drawHeight = (2197f * scale).roundToInt()
    val left = ((size.width.roundToInt() - drawWidth) / 2f).roundToInt()
    val top = ((size.height.roundToInt() - drawHeight) / 2f).roundToInt()

    val drawContext = this.drawContext
    val previousSize = drawContext.size
    // Save and restore in finally undo the translate and scale even if block throws, and the size
    // is reset afterwards for later drawing.
    drawContext.canvas.save()
    try {
        drawContext.transform.translate(left.toFloat(), top.toFloat())
        // Scaling by the rounded box rather than by scale makes the artwork fill exactly the
        // whole-pixel area, so the x and y factors may differ slightly.
        drawContext.transform.scale(
            scaleX = drawWidth / 1713f,
            scaleY = drawHeight / 2197f,
            pivot = Offset.Zero,
        )
        block()
    } finally {
        drawContext.canvas.restore()
        drawContext.size = previousSize
    }
}

@Composable
private fun EssentialReceiverShadow(fake: Float) {
    // The unbounded edge treatment lets the blur spread past the box instead of being clipped at
    // its edges.
    Box(
        modifier = Modifier
            .offset(x = -5.dp * fake, y = 32.dp * fake)
            .graphicsLayer(rotationZ = -8f)
            .size(width = 250.dp * fake, height = 315.dp * fake)
            .blur(radius = 34.dp * fake, edgeTreatment = BlurredEdgeTreatment.Unbounded)
            .background(Color.Black.copy(alpha = 0.62f), RoundedCornerShape(58.dp * fake)),
    )
}

@Composable
private fun EssentialReceiverLedLayer(
    leftState: EssentialRemoteState?,
    rightState: EssentialRemoteState?,
    leftLedColors: State<ImmutableList<Color>>,
    rightLedColors: State<ImmutableList<Color>>,
    leftChargeProgress: State<Float>,
    rightChargeProgress: State<Float>,
    fake: Float,
    leftCameraFacing: Boolean,
    rightCameraFacing: Boolean,
) {
    val visibleLeftState = leftState.takeIfVisible()
    val visibleRightState = rightState.takeIfVisible()

    // A camera-facing side gets no LED strip, but its button glow below is still drawn.
    if (!leftCameraFacing) {
        SideRemoteLedStrip(RemoteSide.LEFT, visibleLeftState, leftLedColors, leftChargeProgress, fake)
    }
    if (!rightCameraFacing) {
        SideRemoteLedStrip(RemoteSide.RIGHT, visibleRightState, rightLedColors, rightChargeProgress, fake)
    }

    RemoteButtonEmissionLight(
        visibleLeftState.brightReceiverLedColors(),
        visibleLeftState.shouldUseDeckButtonLedColor(),
        -60.dp * fake,
        -105.dp * fake,
        fake,
    )
    RemoteButtonEmissionLight(
        visibleRightState.brightReceiverLedColors(),
        visibleRightState.shouldUseDeckButtonLedColor(),
        47.dp * fake,
        -97.dp * fake,
        fake,
    )
}

@Composable
private fun SideRemoteLedStrip(
    side: RemoteSide,
    state: EssentialRemoteState?,
    ledColors: State<ImmutableList<Color>>,
    chargeProgress: State<Float>,
    fake: Float,
) {
    // A null state draws the strip as absent, with charging and calibrating false; ledColors is
    // read here, while chargeProgress stays a State for RemoteLedStrip to read.
    RemoteLedStrip(
        state != null,
        ledColors.value,
        state?.isCharging ?: false,
        state?.isCalibrating ?: false,
        chargeProgress,
        side.ledXOffset * fake,
        side.ledYOffset * fake,
        side.ledRotationZ,
        fake,
    )
}
