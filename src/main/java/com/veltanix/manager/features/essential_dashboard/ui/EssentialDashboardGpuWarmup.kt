/*
 * Composes a Box whose two children, a heavily blurred accent shape and the dashboard
 * illustration, both fill it. The first child is drawn underneath the second. The Box takes a
 * gpuWarmupHost modifier, so both draw paths run inside that host.
 */
package com.veltanix.manager.features.essential_dashboard.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.unit.dp
import com.veltanix.manager.product.phaseessential.resources.PhaseEssentialRes
import com.veltanix.manager.product.phaseessential.resources.illu_phase_essential_with_remotes
import com.veltanix.manager.ui_components.dashboard.DashboardBackgroundAccentShape
import com.veltanix.manager.ui_components.gpuWarmupHost
import org.jetbrains.compose.resources.painterResource

/**
 * Blur radius for the accent shape; changing it changes the amount of blur work the warm-up
 * performs.
 */
private val ACCENT_GLOW_BLUR = 200.dp

/**
 * Warms up the draw calls of the Dashboard background by rendering the blurred accent shape and the
 * dashboard illustration inside a gpuWarmupHost.
 */
@Composable
fun EssentialDashboardGpuWarmup() {
    // TopStart alignment anchors both children at the top-left corner of the host, and fillMaxSize
    // then stretches each one over it.
    Box(
        modifier = Modifier.gpuWarmupHost(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Unbounded edge treatment lets the blur spread past the shape's bounds instead of
        // clipping it to them.
        DashboardBackgroundAccentShape(
            modifier = Modifier
                .fillMaxSize()
                .blur(radius = ACCENT_GLOW_BLUR, edgeTreatment = BlurredEdgeTreatment.Unbounded),
        )
        // With a null contentDescription, accessibility services skip the image.
        Image(
            painter = painterResource(PhaseEssentialRes.drawable.illu_phase_essential_with_remotes),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
        )
    }
}
