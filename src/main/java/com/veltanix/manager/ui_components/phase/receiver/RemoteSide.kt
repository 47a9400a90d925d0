/*
 * The two remote slots of the 3D receiver view and their geometry: the sign of the sideways slide,
 * the LED strip placement in the 320 dp design space, and the cutout position and kept wall depth
 * in the 1713 x 2197 artwork pixel space.
 */
package com.veltanix.manager.ui_components.phase.receiver

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal enum class RemoteSide(
    val aside: Float,
    val ledXOffset: Dp,
    val ledYOffset: Dp,
    val ledRotationZ: Float,
    val cutoutLeftPx: Float,
    val cutoutTopPx: Float,
    val keptDepth: Float,
) {
    // Each strip lies on the lower half of its remote's top face, tilted with the face's long axis.
    LEFT(-1f, (-29.6).dp, 56.6.dp, -13f, 287f, 654f, 0.9f),
    RIGHT(1f, 90.6.dp, 55.7.dp, -15.4f, 941f, 705f, 0.9f),
}
