/*
 * Animates the shared 2D offset toward a point 0.08 units from the origin along an angle in
 * radians, using a fairly stiff, lightly bouncy spring.
 */
package com.veltanix.manager.features.essential_customize.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.spring
import androidx.compose.ui.geometry.Offset
import kotlin.math.cos
import kotlin.math.sin

internal suspend fun pullOffsetFromDownAngle(
    downAngle: Float,
    pullOffset: Animatable<Offset, AnimationVector2D>
) {

    val radius = 0.08f

    // Angle 0 gives (0.08, 0), and π/2 gives (0, 0.08).
    val xFactor = cos(downAngle) * radius
    val yFactor = sin(downAngle) * radius
    pullOffset.animateTo(
        Offset(xFactor, yFactor),
        spring(
            stiffness = 180f, dampingRatio = (0.6f)
        )
    )
}
