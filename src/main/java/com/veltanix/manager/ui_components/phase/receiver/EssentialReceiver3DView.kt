/*
 * Draws the receiver with its two remotes and decides, per side, whether a remote is shown lifted,
 * shown as a vanishing fake, or neither. Each remote's state is turned into a placement, then a
 * remembered lift drive, and each side's fake is derived from both remotes and that side's drive.
 * One shared bob phase runs only while something is lifted or vanishing. The resulting poses,
 * fakes and flags are passed on to EssentialReceiverArtwork for drawing.
 */
package com.veltanix.manager.ui_components.phase.receiver

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.veltanix.manager.features.essential_usb.EssentialRemoteState
import kotlin.math.hypot

/**
 * Ease-in curve that starts slowly and reaches full speed at the end.
 */
private val CalibrationLedEasing = CubicBezierEasing(0.4f, 0f, 1f, 1f)

// Color of an unlit remote LED.
private val LedOffColor = Color(0xFF9E9E9E)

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
private val LiftedShadowBlur = 6.dp

// Pointer position for hover effects, shared through the composition tree; null by default.
private val LocalRemoteHoverPointer = staticCompositionLocalOf<Offset?> { null }

private val RemoteLedStripWidth = 5.dp
private val RemoteLedStripHeight = 80.dp
private val LiftedStripBackdropMargin = 2.dp

@Composable
fun EssentialReceiver3DView(
    leftRemote: EssentialRemoteState,
    rightRemote: EssentialRemoteState,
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
        fake = leftRemote.takeIfVisible(),
        other = rightRemote.takeIfVisible(),
        activeSlot = leftDrive,
        liftUndockedRemotes = liftUndockedRemotes,
    )
    // The same helper as the left side, with the roles swapped: the right remote is the fake and
    // the left remote is the other.
    val rightFakeDrive = rememberVanishingRemote(
        fake = rightRemote.takeIfVisible(),
        other = leftRemote.takeIfVisible(),
        activeSlot = rightDrive,
        liftUndockedRemotes = liftUndockedRemotes,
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
            LiftedRemotePose(progress = { leftDrive.value }, phase = { bobPhase?.value ?: 0f })
        }
        leftFakeDrive != null -> remember(leftFakeDrive, bobPhase) {
            LiftedRemotePose(progress = leftFakeDrive::progress, phase = { bobPhase?.value ?: 0f })
        }
        else -> null
    }
    // A phase offset keeps the right remote's bob out of step with the left one.
    val rightSource = when {
        rightActiveDrawn -> remember(rightDrive, bobPhase) {
            // The right phase runs from 0.35 to 1.35. When the left phase is 0.2, the right one is
            // 0.55.
            LiftedRemotePose(progress = { rightDrive.value }, phase = { (bobPhase?.value ?: 0f) + 0.35f })
        }
        rightFakeDrive != null -> remember(rightFakeDrive, bobPhase) {
            LiftedRemotePose(progress = rightFakeDrive::progress, phase = { (bobPhase?.value ?: 0f) + 0.35f })
        }
        else -> null
    }
    // Both fake drives are passed along with the poses, even though the poses may already be built
    // from them.
    EssentialReceiverArtwork(
        leftRemote = leftRemote,
        rightRemote = rightRemote,
        leftSource = leftSource,
        rightSource = rightSource,
        modifier = modifier,
        leftFakeDrive = leftFakeDrive,
        rightFakeDrive = rightFakeDrive,
        enableHoverEffect = enableHoverEffect,
        remotesReactToHover = remotesReactToHover,
    )
}
