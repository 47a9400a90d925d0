/*
 * Draws the receiver with its two remotes and decides, per side, whether a remote is shown lifted,
 * shown as a vanishing fake, or neither. Each remote's state is turned into a placement, then a
 * remembered lift drive, and each side's fake is derived from both remotes and that side's drive.
 * One shared bob phase runs only while something is lifted or vanishing. The resulting poses,
 * fakes and flags are passed on to EssentialReceiverArtwork for drawing.
 */
package com.veltanix.manager.ui_components.phase.receiver

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateOffsetAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.node.Ref
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.veltanix.manager.features.essential_usb.EssentialRemoteState
import com.veltanix.manager.features.essential_usb.isDockedInExpectedSlot
import com.veltanix.manager.features.essential_usb.receiverLedColors
import com.veltanix.manager.product.phaseessential.resources.PhaseEssentialRes
import com.veltanix.manager.product.phaseessential.resources.illu_phase_essential_left_remote_cutout
import com.veltanix.manager.product.phaseessential.resources.illu_phase_essential_right_remote_cutout
import com.veltanix.manager.product.phaseessential.resources.illu_phase_essential_with_left_remote
import com.veltanix.manager.product.phaseessential.resources.illu_phase_essential_with_remotes
import com.veltanix.manager.product.phaseessential.resources.illu_phase_essential_with_right_remote
import com.veltanix.manager.product.phaseessential.resources.illu_phase_essential_without_remotes
import com.veltanix.manager.ui_components.ReceiverLedStrip
import com.veltanix.manager.ui_components.layouts.BoxWithConstraints
import com.veltanix.manager.utils.illuminate
import com.veltanix.manager.utils.saturate
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.imageResource
import org.jetbrains.compose.resources.painterResource

// Unit vectors along the receiver's long edge and perpendicular to it.
private val RemoteSpacingPx = hypot(664.0, 11.0).toFloat()
/**
 * The hypotenuse of (664, 11) is about 664.09, so this unit vector is about (0.99986, 0.01656), a
 * slight downward tilt.
 */
private val ReceiverAcross = Offset(664f, 11f) / RemoteSpacingPx
/**
 * Rotating (x, y) to (-y, x) turns the across vector a quarter turn, giving about (-0.01656,
 * 0.99986), which points down on screen.
 */
private val ReceiverDown = Offset(-ReceiverAcross.y, ReceiverAcross.x)
// Slab thickness measured along ReceiverDown, negated so it builds upward.
private val ThicknessUpPx = -(69f * ReceiverDown.x + -113f * ReceiverDown.y)

// Near-black side flank of the slab.
private val FakeSideColor = Color(0xFF0B0B0D)

// Corner points of the fake projections' top faces.
private val FakeLeftTopFace = listOf(
    Offset(349f, 654f),
    Offset(709f, 682f),
    Offset(966f, 1738f),
    Offset(589f, 1757f),
)
/**
 * Both face lists give their corners in the same order: top-left, top-right, bottom-right,
 * bottom-left.
 */
private val FakeRightTopFace = listOf(
    Offset(1003f, 705f),
    Offset(1307f, 729f),
    Offset(1587f, 1709f),
    Offset(1272f, 1724f),
)

private val RemoteLedStripWidth = 5.dp
private val RemoteLedStripHeight = 80.dp

@Composable
fun EssentialReceiver3DView(
    leftRemote: EssentialRemoteState?,
    rightRemote: EssentialRemoteState?,
    modifier: Modifier = Modifier,
    enableHoverEffect: Boolean = true,
    liftUndockedRemotes: Boolean = false,
    remotesReactToHover: Boolean = false,
) {
    // Both placements depend on liftUndockedRemotes, so changing that flag can change how both
    // sides are drawn.
    val leftSide = leftRemote.placement(liftUndockedRemotes)
    val rightSide = rightRemote.placement(liftUndockedRemotes)
    val leftDrive = rememberRemoteLift(leftSide)
    val rightDrive = rememberRemoteLift(rightSide)
    // Whether each remote is drawn lifted.
    val leftActiveDrawn = isDrawnLifted(leftSide, leftDrive)
    val rightActiveDrawn = isDrawnLifted(rightSide, rightDrive)
    // Fake projection of each side while it vanishes, or null.
    val leftFakeDrive = rememberVanishingRemote(
        shown = leftRemote.takeIfVisible(),
        shownElsewhere = rightRemote.takeIfVisible(),
        lift = leftDrive,
        liftUndocked = liftUndockedRemotes,
    )
    // The same helper as the left side, with the roles swapped: the right remote is the fake and
    // the left remote is the other.
    val rightFakeDrive = rememberVanishingRemote(
        shown = rightRemote.takeIfVisible(),
        shownElsewhere = leftRemote.takeIfVisible(),
        lift = rightDrive,
        liftUndocked = liftUndockedRemotes,
    )
    // Bob phase, only animated while a remote is drawn lifted or a fake is still vanishing.
    val anyBobbing = leftActiveDrawn || rightActiveDrawn ||
        leftFakeDrive != null || rightFakeDrive != null
    // The transition is composed only inside this branch. When bobbing stops it is dropped, and it
    // restarts from phase 0 the next time it is needed. The 3600 ms linear tween repeats, so the
    // phase climbs from 0 to 1 every 3.6 seconds.
    val bobPhase = if (anyBobbing) {
        rememberInfiniteTransition(label = "essential-lift-bob").animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(3600, easing = LinearEasing),
            ),
            label = "essential-lift-bob-phase",
        )
    } else {
        // With no transition, the pose lambdas below fall back to phase 0.
        null
    }
    // Lift pose for each side: the real remote when drawn lifted, else its vanishing fake.
    val leftSource = when {
        // The lambdas read state only when called, so the remembered pose stays the same across
        // frames. It is rebuilt only when the drive or the phase holder changes.
        leftActiveDrawn -> remember(leftDrive, bobPhase) {
            LiftedRemotePose(progress = { leftDrive.value }, bobPhase = { bobPhase?.value ?: 0f })
        }
        leftFakeDrive != null -> remember(leftFakeDrive, bobPhase) {
            LiftedRemotePose(progress = leftFakeDrive::progress, bobPhase = { bobPhase?.value ?: 0f })
        }
        else -> null
    }
    // A phase offset keeps the right remote's bob out of step with the left one.
    val rightSource = when {
        rightActiveDrawn -> remember(rightDrive, bobPhase) {
            // The right phase runs from 0.35 to 1.35. When the left phase is 0.2, the right one is
            // 0.55.
            LiftedRemotePose(progress = { rightDrive.value }, bobPhase = { (bobPhase?.value ?: 0f) + 0.35f })
        }
        rightFakeDrive != null -> remember(rightFakeDrive, bobPhase) {
            LiftedRemotePose(progress = rightFakeDrive::progress, bobPhase = { (bobPhase?.value ?: 0f) + 0.35f })
        }
        else -> null
    }
    // Both fake drives are passed along with the poses, even though the poses may already be built
    // from them.
    EssentialReceiverArtwork(
        leftRemote = leftRemote,
        rightRemote = rightRemote,
        leftPose = leftSource,
        rightPose = rightSource,
        modifier = modifier,
        leftVanishing = leftFakeDrive,
        rightVanishing = rightFakeDrive,
        enableHoverEffect = enableHoverEffect,
        reactToHover = remotesReactToHover,
    )
}

/*
 * Builds the Essential receiver artwork's per-remote visuals from optional remote states. Hidden
 * remotes are filtered out first through takeIfVisible, so a hidden remote gets no charging
 * progress, no strip colors of its own and an ABSENT placement. The strip-color helper keeps the
 * last applied target colors in a Ref that is written after each composition. When the deck key
 * changes, that Ref supplies the starting colors for a 400 ms linear fade.
 */

/**
 * Shared renderer for the Essential receiver's full artwork. Callers supply remote state,
 * pose and layout.
 *
 * When [leftVanishing] / [rightVanishing] is non-null, its [VanishingRemote.remote] is used
 * in place of the matching live remote state.
 */
@Composable
fun EssentialReceiverArtwork(
    leftRemote: EssentialRemoteState?,
    rightRemote: EssentialRemoteState?,
    leftPose: LiftedRemotePose?,
    rightPose: LiftedRemotePose?,
    modifier: Modifier = Modifier,
    leftVanishing: VanishingRemote? = null,
    rightVanishing: VanishingRemote? = null,
    enableHoverEffect: Boolean = true,
    reactToHover: Boolean = false,
) {
    // A vanishing remote's frozen state takes priority, so a remote being animated away keeps
    // drawing even after its live state has gone null.
    val leftState = leftVanishing?.remote ?: leftRemote
    val rightState = rightVanishing?.remote ?: rightRemote
    BoxWithConstraints(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        EssentialReceiverArtworkContent(
            leftRemote, rightRemote, leftState, rightState, enableHoverEffect, reactToHover,
            leftPose, rightPose, leftVanishing, rightVanishing, boxScope = this,
        )
    }
}

/** Charging progress for a visible, charging remote's LED strip; null otherwise. */
@Composable
private fun rememberStripChargingProgress(remote: EssentialRemoteState?): State<Float>? {
    val visibleRemote = remote.takeIfVisible()
    val isCharging = visibleRemote?.isCharging == true

    // Returning null rather than a zero state lets callers tell a non-charging strip apart from a
    // charging strip at zero progress.
    return if (isCharging) {
        rememberChargingProgress(1850, "essential-remote-led-charge")
    } else {
        null
    }
}

/**
 * LED strip colors for [state]. When the deck changes, the strip fades from the colors last
 * applied to the new target colors.
 */
@Composable
private fun rememberStripColors(state: EssentialRemoteState?): State<ImmutableList<Color>> {
    val visibleRemote = state.takeIfVisible()
    val targetColors = visibleRemote.brightReceiverLedColors()
    val targetColorsState = rememberUpdatedState(targetColors)
    // The Ref is created once per call site and starts with the first targets, so the first
    // composition has nothing to fade from.
    val previousTargetColorsRef = remember { Ref<List<Color>>().apply { value = targetColors } }
    val deckKey = visibleRemote?.deck

    // Keyed on deck, this reads the Ref before this composition's SideEffect overwrites it, which
    // captures the previous deck's colors.
    val fromColors = remember(deckKey) {
        previousTargetColorsRef.value ?: emptyList()
    }
    // Start faded out only when there is a real color change to blend across.
    val fade = remember(deckKey) {
        Animatable(
            if (fromColors.isNotEmpty() && targetColors.isNotEmpty() && fromColors != targetColors) 0f else 1f,
        )
    }
    // Each deck change creates a new Animatable, which restarts this effect; one that starts at 1f
    // finishes immediately.
    LaunchedEffect(fade) {
        fade.animateTo(
            targetValue = 1f,
            animationSpec = tween(durationMillis = 400, easing = LinearEasing),
        )
    }

    // The targets are read through rememberUpdatedState, so new colors on the same deck update the
    // strip without restarting the fade.
    val colors = remember(fade, fromColors) {
        derivedStateOf {
            val blend = fade.value
            if (blend >= 1f || fromColors.isEmpty()) {
                targetColorsState.value
            } else {
                // Missing source entries fall back to the last source color.
                targetColorsState.value.mapIndexed { index, target ->
                    lerp(fromColors.getOrElse(index) { fromColors.last() }, target, blend)
                }.toImmutableList()
            }
        }
    }

    // This runs only after a successful composition, so a discarded composition never becomes the
    // next fade's source.
    SideEffect {
        previousTargetColorsRef.value = targetColors
    }

    return colors
}

/**
 * Absent when the remote is not visible; lifted when [liftUndocked] is set and the remote is
 * undocked but paired or in its missing-remote grace; docked otherwise.
 */
private fun EssentialRemoteState?.placement(liftUndocked: Boolean): RemotePlacement {
    val state = takeIfVisible() ?: return RemotePlacement.ABSENT
    // For example, a visible, undocked remote in its grace period is LIFTED with liftUndocked
    // true, but DOCKED with it false.
    val isLifted = liftUndocked &&
        !state.isDocked &&
        (state.isPaired || state.isMissingRemoteGrace)
    return if (isLifted) RemotePlacement.LIFTED else RemotePlacement.DOCKED
}

/*
 * Animates a remote's lift between docked and lifted, places its shadow and extruded top face over
 * the receiver artwork, and builds the outlines used to draw or clip its cutout.
 * rememberRemoteLift produces the 0 to 1 progress that isDrawnLifted reads, while the offset and
 * outline helpers are pure functions over Offsets and Paths.
 */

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

private fun RemoteSide.cutout(): DrawableResource = when (this) {
    RemoteSide.LEFT -> PhaseEssentialRes.drawable.illu_phase_essential_left_remote_cutout
    RemoteSide.RIGHT -> PhaseEssentialRes.drawable.illu_phase_essential_right_remote_cutout
}

private fun RemoteSide.fakeTopFace() = when (this) {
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

/*
 * Renders one lifted remote as stacked Compose layers: a blurred shadow box first, then a
 * transformed box holding the lifted face, a black LED backdrop, the LED strip and the cutout
 * image. The pointer position is projected onto the axis between the short-edge midpoints of the
 * fully lifted top face, which yields a hover amount and a lean offset. Both are spring-animated
 * before they reach the remote's graphics layer. The outlines depend only on the side and are
 * remembered per side, while pose and presence are passed into the graphicsLayer blocks.
 */

/**
 * Multiplied by scale where it is applied, so the shadow softness follows the rendered size.
 */
private val LiftedShadowBlur = 26.dp
private val LiftedStripBackdropMargin = 4.dp

@Composable
private fun LiftedRemote(
    side: RemoteSide,
    remote: EssentialRemoteState?,
    pose: LiftedRemotePose,
    stripColors: State<ImmutableList<Color>>,
    stripProgress: State<Float>?,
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
    val keptOutline = remember(side) { keptCutoutOutline(side.fakeTopFace(), sweptOutline, side.keptDepth) }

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
            remote.takeIfVisible(),
            stripColors,
            stripProgress,
            scale,
        )

        // Declared last, so the cutout bitmap sits on top of the face and the LED strip.
        Box(
            Modifier
                .fillMaxSize()
                // The layer already carries the lift, so the cutout sits flush on the face.
                .drawBehind { drawLiftedCutout(bitmap, side, keptOutline, 0f) }
        )
    }
}

/*
 * Draws parts of a receiver illustration with Compose: a blurred drop shadow, LED strips and
 * button glows for the left and right remotes, and lifted cutout images. The cutout path works in
 * a fixed artwork pixel space that inArtworkPixels maps onto the canvas, so per-side pixel offsets
 * line up with the artwork whatever the canvas size. The composables scale every dp offset and
 * size by scale. Both remote states go through takeIfVisible once, and those filtered values feed
 * the strips and the glows alike.
 */

/**
 * Draws the cutout at the side's artwork pixel position, raised by [raise] artwork pixels; because
 * the clip is applied inside the translate, the kept path moves up together with the image.
 */
private fun DrawScope.drawLiftedCutout(
    cutout: ImageBitmap,
    side: RemoteSide,
    kept: Path,
    raise: Float,
) {
    val offset = Offset(side.cutoutLeftPx, side.cutoutTopPx)
    inArtworkPixels {
        translate(top = -raise) {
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
private fun EssentialReceiverShadow(scale: Float) {
    // The unbounded edge treatment lets the blur spread past the box instead of being clipped at
    // its edges.
    Box(
        modifier = Modifier
            .offset(x = -5.dp * scale, y = 32.dp * scale)
            .graphicsLayer(rotationZ = -8f)
            .size(width = 250.dp * scale, height = 315.dp * scale)
            .blur(radius = 34.dp * scale, edgeTreatment = BlurredEdgeTreatment.Unbounded)
            .background(Color.Black.copy(alpha = 0.62f), RoundedCornerShape(58.dp * scale)),
    )
}

@Composable
private fun EssentialReceiverLedLayer(
    leftState: EssentialRemoteState?,
    rightState: EssentialRemoteState?,
    leftLedColors: State<ImmutableList<Color>>,
    rightLedColors: State<ImmutableList<Color>>,
    leftChargeProgress: State<Float>?,
    rightChargeProgress: State<Float>?,
    scale: Float,
    leftCameraFacing: Boolean,
    rightCameraFacing: Boolean,
) {
    val visibleLeftState = leftState.takeIfVisible()
    val visibleRightState = rightState.takeIfVisible()

    // A camera-facing side gets no LED strip, but its button glow below is still drawn.
    if (!leftCameraFacing) {
        SideRemoteLedStrip(RemoteSide.LEFT, visibleLeftState, leftLedColors, leftChargeProgress, scale)
    }
    if (!rightCameraFacing) {
        SideRemoteLedStrip(RemoteSide.RIGHT, visibleRightState, rightLedColors, rightChargeProgress, scale)
    }

    RemoteButtonEmissionLight(
        visibleLeftState.brightReceiverLedColors(),
        visibleLeftState.shouldUseDeckButtonLedColor(),
        -60.dp * scale,
        -105.dp * scale,
        scale,
    )
    RemoteButtonEmissionLight(
        visibleRightState.brightReceiverLedColors(),
        visibleRightState.shouldUseDeckButtonLedColor(),
        47.dp * scale,
        -97.dp * scale,
        scale,
    )
}

@Composable
private fun SideRemoteLedStrip(
    side: RemoteSide,
    state: EssentialRemoteState?,
    ledColors: State<ImmutableList<Color>>,
    chargeProgress: State<Float>?,
    scale: Float,
) {
    // A null state draws the strip as absent, with charging and calibrating false; ledColors is
    // read here, while chargeProgress stays a State for RemoteLedStrip to read.
    RemoteLedStrip(
        state != null,
        ledColors.value,
        state?.isCharging ?: false,
        state?.isCalibrating ?: false,
        chargeProgress,
        side.ledXOffset * scale,
        side.ledYOffset * scale,
        side.ledRotationZ,
        scale,
    )
}

/*
 * Draws the LED strips for two remotes and for the receiver dock beneath them. The dock layer
 * lights each dock strip only when its visible remote is charging and reports expected dock LEDs,
 * and it places both strips at design offsets multiplied by scale. RemoteLedStrip draws a grey
 * unlit backing, then at most one overlay: calibrating, charging with a blurred glow copy, or
 * steady colours. Every charging strip receives the same syncedChargingProgress State.
 */

@Composable
private fun EssentialReceiverBelowDockLedLayer(
    leftRemote: EssentialRemoteState?,
    rightRemote: EssentialRemoteState?,
    syncedChargingProgress: State<Float>?,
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
        isLoading = leftCharging,
        swipeRightToLeft = true,
        syncedChargingProgress = syncedChargingProgress,
        xOffset = (-10f * scale).dp,
        yOffset = (135f * scale).dp,
        rotationZ = -2f,
        scale = scale,
    )

    val rightCharging = visibleRightRemote?.isCharging == true && visibleRightRemote.shouldUseExpectedDockLeds()

    ReceiverDockLedStrip(
        isLoading = rightCharging,
        swipeRightToLeft = false,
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
    syncedChargingProgress: State<Float>?,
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
                    safeChargingLedColors = visibleColors,
                    chargingSweep = syncedChargingProgress,
                    modifier = Modifier
                        .fillMaxSize()
                        .blur(
                            radius = (5f * scale).dp,
                            edgeTreatment = BlurredEdgeTreatment.Unbounded,
                        )
                        .graphicsLayer(alpha = 0.92f)
                )

                ChargingRemoteLedStrip(
                    safeChargingLedColors = visibleColors,
                    chargingSweep = syncedChargingProgress,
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

/*
 * Renders the LED strips of a receiver dock and a remote. The dock strip is solid white when idle
 * and a gradient that fills in while loading; the remote strip is either blurred into a glow or
 * revealed from the left by a charging sweep. Each composable takes an optional shared progress
 * State and, when it is null, runs its own rememberChargingProgress animation, so strips can
 * animate in step or alone. Glows come from stacking a blurred copy under a sharp copy, and every
 * size scales by one factor. dockActiveLeds maps a swipe progress to three lit LEDs out of five.
 */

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
                    label = "essential-receiver-dock-led-loading",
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
    // layerColors is given the same colors as the main strip.
    ReceiverLedStrip(
        ledColors = colors,
        modifier = modifier,
        layerColors = colors,
    )
}

/*
 * Draws LED glows and lighting overlays for a device illustration with up to two remotes, using
 * Compose canvas drawing and looping animations. Nullable remote states feed small helpers that
 * decide whether a remote shows, which LED colours it uses and whether dock or pairing rules
 * apply. A null or hidden remote yields an empty colour list or false. Infinite transitions give
 * 0..1 progress values that drawWithContent blocks turn into alpha and geometry. The illustration
 * drawable follows which remote slots are filled.
 */

/**
 * Restart mode ramps linearly from 0 to 1 and jumps back to 0, so a sweep always moves one way.
 * Returning the State instead of its value lets callers defer the read into a draw block. The
 * label names the transition and, with a suffix, the animation.
 */
@Composable
private fun rememberChargingProgress(
    durationMillis: Int,
    label: String,
): State<Float> {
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
    return (this?.receiverLedColors().orEmpty())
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

/*
 * Draws the animated LED visuals of a remote: a charging strip whose visible band follows a
 * caller-supplied sweep state and a calibration strip that loops one grey LED through the strip by
 * itself. The charging strip stacks three
 * full-size columns, one coloured segment per colour plus two shading layers. Its draw modifier
 * then clips them to a band between head and tail positions and lays the fade from
 * drawChargingLedEdgeFade over both ends of the band. The calibration strip owns its Animatable and
 * restarts it forever.
 */

/**
 * Used twice by the calibration strip: once as the tween easing and again through transform on the
 * held progress, so the LED position is eased on top of an already eased value.
 */
private val CalibrationLedEasing = CubicBezierEasing(0.4f, 0f, 1f, 1f)

@Composable
private fun ChargingRemoteLedStrip(
    safeChargingLedColors: ImmutableList<Color>,
    chargingSweep: State<Float>?,
    modifier: Modifier
) {
    // Without a shared sweep this strip runs its own 1850 ms loop.
    val sweep = chargingSweep ?: rememberChargingProgress(1_850, "essential-remote-led-charge")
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
                val progress = (sweep.value / 0.72f)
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
                    // Drawn after the content so the grey fades sit over both ends of the lit
                    // band.
                    drawChargingLedEdgeFade(topY = headY, bottomY = tailY)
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

/*
 * Draws the receiver artwork at the largest size that fits its constraints. Inside one centered
 * box it stacks a shadow, the LED strips, the below-dock LEDs, the receiver image and any lifted
 * remotes. Charging progress and strip palettes are computed once per side and passed to both the
 * LED layers and the remotes, so all of them animate in step. A hover position in artwork pixels
 * comes from a composition-local pointer in -1..1 space when one is provided. Otherwise the box
 * tracks the pointer itself, and that position is handed to both remotes.
 */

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
    leftLedState: EssentialRemoteState?,
    rightLedState: EssentialRemoteState?,
    leftRemoteState: EssentialRemoteState?,
    rightRemoteState: EssentialRemoteState?,
    hoverRotationEnabled: Boolean,
    remoteHoverEnabled: Boolean,
    leftPose: LiftedRemotePose?,
    rightPose: LiftedRemotePose?,
    leftVanishing: VanishingRemote?,
    rightVanishing: VanishingRemote?,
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
        leftLedState.shouldUseExpectedDockLeds() &&
        rightLedState.shouldUseExpectedDockLeds()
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
        EssentialReceiverShadow(designScale)
        // The hasRemote flags tell the LED layer which sides currently have a lifted remote.
        EssentialReceiverLedLayer(
            leftState = leftLedState,
            rightState = rightLedState,
            leftLedColors = leftStripPalette,
            rightLedColors = rightStripPalette,
            leftChargeProgress = leftChargingProgress,
            rightChargeProgress = rightChargingProgress,
            scale = designScale,
            leftCameraFacing = leftPose != null,
            rightCameraFacing = rightPose != null
        )
        EssentialReceiverBelowDockLedLayer(
            leftRemote = leftLedState,
            rightRemote = rightLedState,
            syncedChargingProgress = dockChargingProgress,
            scale = designScale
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
            // When the side has a VanishingRemote, presence reads its fade, remembered
            // per instance; otherwise it is a constant 1f.
            LiftedRemote(
                side = RemoteSide.LEFT,
                remote = leftRemoteState,
                pose = leftPose,
                stripColors = leftStripPalette,
                stripProgress = leftChargingProgress,
                scale = designScale,
                pointer = resolvedRemoteHoverPointer,
                presence = leftVanishing?.let { remember(it) { it::presence } }
                    ?: remember { { 1f } }
            )
        }
        if (rightPose != null) {
            LiftedRemote(
                side = RemoteSide.RIGHT,
                remote = rightRemoteState,
                pose = rightPose,
                stripColors = rightStripPalette,
                stripProgress = rightChargingProgress,
                scale = designScale,
                pointer = resolvedRemoteHoverPointer,
                presence = rightVanishing?.let { remember(it) { it::presence } }
                    ?: remember { { 1f } }
            )
        }
    }
}

/*
 * The 3D pill radius, the viewport hover tilt, and the graphics layers and draws of a lifted remote.
 * Layer offsets are artwork pixels scaled by artworkPixel; draws run in inArtworkPixels.
 */
private object Dimensions {
    // Shapes clamp corners to half the smaller side, so this rounds any strip into a pill.
    val ThreeDPill = 50.dp
}

/** Tilts the content toward the pointer by up to 6 degrees times [strength], easing back on exit. */
private fun Modifier.hoverRotationEffect(strength: Float): Modifier = composed {
    val pointer = remember { mutableStateOf(Offset.Zero) }
    val tilt = animateOffsetAsState(pointer.value, spring(stiffness = 200f), label = "essential-hover-tilt")
    pointerInput(Unit) {
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()
                val position = event.changes.firstOrNull()?.position
                // -1..1 from the centre on each axis; the centre again once the pointer leaves.
                pointer.value = if (event.type == PointerEventType.Exit || position == null ||
                    size.width == 0 || size.height == 0
                ) Offset.Zero else Offset(position.x / size.width * 2f - 1f, position.y / size.height * 2f - 1f)
            }
        }
    }.graphicsLayer {
        rotationY = tilt.value.x * 6f * strength
        rotationX = -tilt.value.y * 6f * strength
        cameraDistance = 16f * density
    }
}

private fun GraphicsLayerScope.liftedShadowLayer(side: RemoteSide, pose: LiftedRemotePose, presence: () -> Float) {
    val offset = side.shadowOffset(pose) * artworkPixel()
    translationX = offset.x
    translationY = offset.y
    alpha = pose.shadowAlpha() * presence()
}

// Moves the whole remote to its top-face position; hover lifts it up to 24 artwork pixels more.
private fun GraphicsLayerScope.liftedRemoteLayer(
    side: RemoteSide,
    pose: LiftedRemotePose,
    presence: () -> Float,
    hover: State<Float>,
    lean: State<Offset>,
) {
    val offset = (side.topFaceOffset(pose) + lean.value - ReceiverDown * (24f * hover.value)) * artworkPixel()
    translationX = offset.x
    translationY = offset.y
    alpha = presence()
}

// The side walls fade in as the remote rises, so a remote at rest looks docked.
private fun GraphicsLayerScope.liftedFaceLayer(pose: LiftedRemotePose) {
    alpha = pose.rise()
}

private fun DrawScope.drawLiftedShadow(outline: Path) = inArtworkPixels {
    drawPath(outline, Color.Black)
}

// Paints the swept face in the flank colour, its walls growing out of the slot with the rise.
private fun DrawScope.drawLiftedFace(pose: LiftedRemotePose, outline: Path, side: RemoteSide) {
    val depth = 0.9f * pose.rise()
    if (depth <= 0f) return
    inArtworkPixels {
        clipPath(roundedOutline(sweptTopFace(side.fakeTopFace(), depth), 0f)) {
            drawPath(outline, FakeSideColor)
        }
    }
}
