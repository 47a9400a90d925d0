/*
 * Animates a remote's lift between docked and lifted, places its shadow and extruded top face over
 * the receiver artwork, and builds the outlines used to draw or clip its cutout.
 * rememberRemoteLift produces the 0 to 1 progress that isDrawnLifted reads, while the offset and
 * outline helpers are pure functions over Offsets and Paths.
 */
package com.veltanix.manager.ui_components.phase.receiver

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import com.veltanix.manager.product.phaseessential.resources.PhaseEssentialRes
import com.veltanix.manager.product.phaseessential.resources.illu_phase_essential_left_remote_cutout
import com.veltanix.manager.product.phaseessential.resources.illu_phase_essential_right_remote_cutout
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.roundToInt
import org.jetbrains.compose.resources.DrawableResource

@Composable
private fun rememberRemoteLift(placement: RemotePlacement): State<Float> {
    val target = if (placement == RemotePlacement.LIFTED) 1f else 0f
    // A fresh animatable starts at the target whenever the remote appears or disappears.
    val lift = remember(placement == RemotePlacement.ABSENT) { Animatable(target) }

    // Keying on target cancels a running animation when the placement flips, so the next animateTo
    // starts from wherever the value stopped.
    LaunchedEffect(lift, target) {
        val duration = if (target > lift.value) 1700 else 1100
        // The time scales with the distance left, so rising from 0.5 to 1 takes 1700 × 0.5 = 850
        // ms and a reversal keeps the same speed.
        val scaledDuration = (duration * abs(target - lift.value)).roundToInt()
        lift.animateTo(target, tween(scaledDuration, easing = LinearEasing))
    }

    return lift.asState()
}

@Composable
private fun isDrawnLifted(placement: RemotePlacement, lift: State<Float>): Boolean {
    // derivedStateOf makes readers recompose only when the value crosses zero, not on every
    // animation frame.
    val liftingOrLifted by remember(lift) { derivedStateOf { lift.value > 0f } }
    // A docked remote still counts as lifted while it is lowering, until the progress reaches
    // exactly 0.
    return placement == RemotePlacement.LIFTED || (placement == RemotePlacement.DOCKED && liftingOrLifted)
}

private val RemoteSpacingPx = hypot(664f, 11f)

private fun RemoteSide.shadowOffset(pose: LiftedRemotePose): Offset =
    ReceiverDown * (26f * pose.rise()) +
        ReceiverAcross * (aside * RemoteSpacingPx * pose.slide())

/**
 * The top face sits above the shadow by the pose's height plus extra thickness, measured against
 * ReceiverDown.
 */
private fun RemoteSide.topFaceOffset(pose: LiftedRemotePose): Offset {
    val extrusionDepth = pose.height() + pose.extraThickness()
    return shadowOffset(pose) - ReceiverDown * (extrusionDepth * ThicknessUpPx)
}

/**
 * This takes the smaller ratio so the artwork fits both ways; for example, a 856.5 by 4394 layer
 * gives min(0.5, 2) = 0.5.
 */
private fun GraphicsLayerScope.artworkPixel(): Float =
    minOf(size.width / 1713f, size.height / 2197f)

private fun cutout(side: RemoteSide): DrawableResource = when (side) {
    RemoteSide.LEFT -> PhaseEssentialRes.drawable.illu_phase_essential_left_remote_cutout
    RemoteSide.RIGHT -> PhaseEssentialRes.drawable.illu_phase_essential_right_remote_cutout
}

private fun fakeTopFace(side: RemoteSide) = when (side) {
    RemoteSide.LEFT -> FakeLeftTopFace
    RemoteSide.RIGHT -> FakeRightTopFace
}

/**
 * Needs at least four corners: the first three are kept, then corners 2, 3 and 0 are shifted by
 * the plug, closing a six-point shape.
 */
private fun sweptTopFace(topFace: List<Offset>, depth: Float): List<Offset> {
    val plug = Offset(-69f, 113f) * depth
    return listOf(
        topFace[0], topFace[1], topFace[2],
        topFace[2] + plug, topFace[3] + plug, topFace[0] + plug,
    )
}

private fun keptCutoutOutline(topFace: List<Offset>, outline: Path, depth: Float): Path {
    // At depth 0.9 or more, the full outline is returned with no clipping.
    if (depth >= 0.9f) return outline
    val removedPocket = roundedOutline(sweptTopFace(topFace, depth), cornerRadius = 0f)
    return Path.combine(PathOperation.Intersect, outline, removedPocket)
}

private fun roundedOutline(corners: List<Offset>, cornerRadius: Float): Path {
    val outline = Path()

    corners.forEachIndexed { cornerIndex, corner ->
        val previous = corners[(cornerIndex + corners.size - 1) % corners.size] - corner
        val next = corners[(cornerIndex + 1) % corners.size] - corner
        // Capping at half of each adjacent edge keeps neighbouring curves from overlapping, and a
        // cornerRadius of 0 gives sharp corners.
        val radius = minOf(cornerRadius, previous.getDistance() / 2f, next.getDistance() / 2f)
        val curveStart = corner + previous / previous.getDistance() * radius
        val curveEnd = corner + next / next.getDistance() * radius

        if (cornerIndex == 0) outline.moveTo(curveStart.x, curveStart.y)
        else outline.lineTo(curveStart.x, curveStart.y)
        // The corner itself is the control point, so the curve bends toward it between the two
        // trimmed points.
        outline.quadraticTo(corner.x, corner.y, curveEnd.x, curveEnd.y)
    }

    outline.close()
    return outline
}
