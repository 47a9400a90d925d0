/*
 * Builds the Essential receiver artwork's per-remote visuals from optional remote states. Hidden
 * remotes are filtered out first through takeIfVisible, so a hidden remote gets no charging
 * progress, no strip colors of its own and an ABSENT placement. The strip-color helper keeps the
 * last applied target colors in a Ref that is written after each composition. When the deck key
 * changes, that Ref supplies the starting colors for a 400 ms linear fade.
 */
package com.veltanix.manager.ui_components.phase.receiver

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.node.Ref
import com.veltanix.manager.features.essential_usb.EssentialRemoteState
import com.veltanix.manager.ui_components.layouts.BoxWithConstraints
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList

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
    leftPose: LiftedRemotePose,
    rightPose: LiftedRemotePose,
    modifier: Modifier = Modifier,
    leftVanishing: VanishingRemote? = null,
    rightVanishing: VanishingRemote? = null,
    enableHoverEffect: Boolean = true,
    reactToHover: Boolean = false
,
) {
    // A vanishing remote's frozen state takes priority, so a remote being animated away keeps
    // drawing even after its live state has gone null.
    val leftState = leftVanishing?.remote ?: leftRemote
    val rightState = rightVanishing?.remote ?: rightRemote
    BoxWithConstraints(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {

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
    val cellKey = visibleRemote?.deck

    // Keyed on deck, this reads the Ref before this composition's SideEffect overwrites it, which
    // captures the previous deck's colors.
    val fromColors = remember(cellKey) {
        previousTargetColorsRef.value ?: emptyList()
    }
    // Start faded out only when there is a real color change to blend across.
    val fade = remember(cellKey) {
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
        val current = targetColors
        previousTargetColorsRef.value = current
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
