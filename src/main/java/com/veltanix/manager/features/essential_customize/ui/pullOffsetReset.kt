/*
 * Springs the shared offset back to zero with a very soft spring (stiffness 12, against 180 for
 * the pulls), so the return is slow and suspends until it settles.
 */
package com.veltanix.manager.features.essential_customize.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.spring
import androidx.compose.ui.geometry.Offset

internal suspend fun pullOffsetReset(pullOffset: Animatable<Offset, AnimationVector2D>) {
    pullOffset.animateTo(
        Offset.Zero,
        spring(
            stiffness = 12f,
            dampingRatio = 0.7f
        )
    )
}
