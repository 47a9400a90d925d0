/*
 * Draws the Essential product card by passing the snapshot to EssentialVisual.
 *
 * Draws the Essential card's visual inside a centred box whose height the caller sets. Without a
 * snapshot it shows a fixed illustration of the receiver alone. With a snapshot it shows the live
 * 2D receiver view, fed with the left and right remote state from that snapshot.
 */
package com.veltanix.manager.product.phaseessential

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import com.veltanix.manager.features.phase_connection_product.ui.ProductCardVisual
import com.veltanix.manager.features.phase_snapshot.DeviceSnapshot
import com.veltanix.manager.product.ProductFamily
import com.veltanix.manager.product.phaseessential.resources.PhaseEssentialRes
import com.veltanix.manager.product.phaseessential.resources.illu_essential_2d_receiver_without_remotes
import com.veltanix.manager.ui_components.phase.receiver.EssentialReceiver2DView
import org.jetbrains.compose.resources.painterResource

object PhaseEssentialCardVisual : ProductCardVisual {
    override val family: ProductFamily = PhaseEssential

    @Composable
    override fun Card(snapshot: DeviceSnapshot?, height: Dp, modifier: Modifier) {
        // The safe cast turns a snapshot of any other type, or null, into null rather than
        // throwing.
        EssentialVisual(snapshot as? PhaseEssentialSnapshot, height, modifier)
    }
}

@Composable
private fun EssentialVisual(
  snapshot: PhaseEssentialSnapshot?,
  height: Dp,
  modifier: Modifier,
) {
  Box(modifier = modifier.height(height), contentAlignment = Alignment.Center) {
    // A null snapshot means there is no remote data to show, so the static drawable is used.
    // fillMaxHeight plus aspectRatio derives the image's width from the box height.
    if (snapshot == null) {
      Image(
        painter = painterResource(PhaseEssentialRes.drawable.illu_essential_2d_receiver_without_remotes),
        contentDescription = PhaseEssential.displayName,
        modifier = Modifier.fillMaxHeight().aspectRatio(0.59613836f),
        contentScale = ContentScale.Fit,
      )
    } else {
      // Both remotes come straight from the snapshot. Only the height is constrained here, so the
      // view's own layout sets its width.
      EssentialReceiver2DView(
        leftRemote = snapshot.leftRemote,
        rightRemote = snapshot.rightRemote,
        modifier = Modifier.fillMaxHeight(),
      )
    }
  }
}
