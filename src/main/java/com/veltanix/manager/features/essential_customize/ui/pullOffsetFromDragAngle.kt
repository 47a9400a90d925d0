/*
 * Animates the shared 2D offset toward a point 0.08 units from the origin in the drag direction,
 * using the same spring as the down-angle pull.
 */
package com.veltanix.manager.features.essential_customize.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.spring
import androidx.compose.ui.geometry.Offset
import kotlin.math.cos
import kotlin.math.sin

internal suspend fun pullOffsetFromDragAngle(
    dragAngle: Float,
    pullOffset: Animatable<Offset, AnimationVector2D>
) {

    val radius = 0.08f

    // Radius scales the unit direction, so π gives (-0.08, 0).
    val xFactor = cos(dragAngle) * radius
    val yFactor = sin(dragAngle) * radius
    pullOffset.animateTo(
        Offset(xFactor, yFactor),
        spring(
            stiffness = 180f, dampingRatio = (0.6f)
        )
    )
}
