/*
 * Renders one lifted remote as stacked Compose layers: a blurred shadow box first, then a
 * transformed box holding the lifted face, a black LED backdrop, the LED strip and the cutout
 * image. The pointer position is projected onto the axis between the short-edge midpoints of the
 * fully lifted top face, which yields a hover amount and a lean offset. Both are spring-animated
 * before they reach the remote's graphics layer. The outlines depend only on the side and are
 * remembered per side, while pose and presence are passed into the graphicsLayer blocks.
 */
package com.veltanix.manager.ui_components.phase.receiver

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateOffsetAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.veltanix.manager.features.essential_usb.EssentialRemoteState
import kotlinx.collections.immutable.ImmutableList
import org.jetbrains.compose.resources.imageResource

/**
 * Multiplied by scale where it is applied, so the shadow softness follows the rendered size.
 */
private val LiftedShadowBlur = 26.dp
private val LiftedStripBackdropMargin = 4.dp

@Composable
private fun LiftedRemote(
    side: RemoteSide,
    remote: EssentialRemoteState,
    pose: LiftedRemotePose,
    stripColors: State<ImmutableList<Color>>,
    stripProgress: State<Float>,
    scale: Float,
    pointer: Offset? = null,
    presence: () -> Float = { 1f },
) {
    val bitmap = imageResource(side.cutout())

    // Midpoints of the two short sides of the fully lifted top face.
    val edge = remember(side) {
        // The pose lambda always returns 1f, so the axis is fixed at the fully lifted position
        // whatever the current pose is, and it is recomputed only when side changes.
        val lift = side.topFaceOffset(LiftedRemotePose({ 1f }))
        val face = side.fakeTopFace()
        Pair((face[0] + face[1]) / 2f + lift, (face[2] + face[3]) / 2f + lift)
    }

    // Pointer proximity to that axis drives the hover amount and a lean
    // along and across it.
    var hover = 0f
    var lean = Offset.Zero
    if (pointer != null) {
        val (edgeStart, edgeEnd) = edge
        val along = edgeEnd - edgeStart
        val toPointer = pointer - edgeStart
        // The projection parameter is dot(toPointer, along) / |along|² clamped to [0, 1], which
        // gives the nearest point on the segment. For an edge from (0,0) to (100,0) and a pointer
        // at (150,30), the parameter is 1.5, clamped to 1, so closest is (100,0).
        val closest = edgeStart + along * ((toPointer.x * along.x + toPointer.y * along.y) /
            along.getDistanceSquared()).coerceIn(0f, 1f)
        // Hover is 1 within 220 units of the segment and falls linearly to 0 at 400. A distance of
        // 310 gives 0.5.
        hover = ((400f - (pointer - closest).getDistance()) / 180f).coerceIn(0f, 1f)
        val length = along.getDistance()
        val tangent = along / length
        val normal = Offset(-tangent.y, tangent.x)
        val fromCenter = pointer - (edgeStart + edgeEnd) / 2f
        // In the example above, with center (50,0) and length 100, alongAmount is 100/90, clamped
        // to 1, and acrossAmount is 30/200 = 0.15. That gives a lean of (16, 2.4) at full hover.
        val alongAmount = ((fromCenter.x * tangent.x + fromCenter.y * tangent.y) /
            (length / 2f + 40f)).coerceIn(-1f, 1f)
        val acrossAmount = ((fromCenter.x * normal.x + fromCenter.y * normal.y) / 200f).coerceIn(-1f, 1f)
        lean = (tangent * alongAmount + normal * acrossAmount) * (16f * hover)
    }

    // When the pointer goes null, the targets drop to 0 and Zero, and the springs ease the remote
    // back instead of snapping it.
    val hoverProgress = animateFloatAsState(hover, spring(stiffness = 200f), label = "essential-hover")
    val leanOffset = animateOffsetAsState(lean, spring(stiffness = 200f), label = "essential-lean")

    val topFaceOutline = remember(side) { roundedOutline(side.fakeTopFace(), 70f) }
    val sweptOutline = remember(side) { roundedOutline(sweptTopFace(side.fakeTopFace(), 0.9f), 70f) }
    // Built from sweptOutline, so it must be computed after it.
    val keptOutline = remember(side) { keptCutoutOutline(side.fakeTopFace(), sweptOutline, side.keptSide) }

    // Declared before the remote box so it is drawn beneath it. Unbounded edges let the blur
    // spread past the box bounds.
    Box(
        Modifier
            .fillMaxSize()
            .graphicsLayer { liftedShadowLayer(side, pose, presence) }
            .blur(
                radius = LiftedShadowBlur * scale,
                edgeTreatment = BlurredEdgeTreatment.Unbounded,
            )
            .drawBehind { drawLiftedShadow(topFaceOutline) }
    )

    Box(
        Modifier
            .fillMaxSize()
            .graphicsLayer { liftedRemoteLayer(side, pose, presence, hoverProgress, leanOffset) },
        contentAlignment = Alignment.Center,
    ) {
        // The face is drawn first inside the remote box, so the backdrop, strip and cutout all
        // paint over it.
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer { liftedFaceLayer(pose) }
                .drawBehind { drawLiftedFace(pose, sweptOutline, side) }
        )

        // Black backdrop behind the LED strip, a margin wider on every side.
        Box(
            Modifier
                .offset(
                    x = side.ledXOffset * scale,
                    y = side.ledYOffset * scale,
                )
                .graphicsLayer(rotationZ = side.ledRotationZ)
                .size(
                    width = (RemoteLedStripWidth + LiftedStripBackdropMargin * 2) * scale,
                    height = (RemoteLedStripHeight + LiftedStripBackdropMargin * 2) * scale,
                )
                .background(Color.Black)
        )

        SideRemoteLedStrip(
            side,
            takeIfVisible(remote),
            stripColors,
            stripProgress,
            scale,
        )

        // Declared last, so the cutout bitmap sits on top of the face and the LED strip.
        Box(
            Modifier
                .fillMaxSize()
                .drawBehind { drawLiftedCutout(bitmap, side, keptOutline, pose) }
        )
    }
}
