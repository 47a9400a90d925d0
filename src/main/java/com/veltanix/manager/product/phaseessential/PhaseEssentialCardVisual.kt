/*
 * Draws the Essential product card by passing the snapshot to EssentialVisual.
 */
package com.veltanix.manager.product.phaseessential

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import com.veltanix.manager.features.phase_connection_product.ui.ProductCardVisual
import com.veltanix.manager.features.phase_snapshot.DeviceSnapshot
import com.veltanix.manager.product.ProductFamily

object PhaseEssentialCardVisual : ProductCardVisual {
    override val family: ProductFamily = PhaseEssential

    @Composable
    override fun Card(snapshot: DeviceSnapshot?, height: Dp, modifier: Modifier) {
        // The safe cast turns a snapshot of any other type, or null, into null rather than
        // throwing.
        EssentialVisual(snapshot as? PhaseEssentialSnapshot, height, modifier)
    }
}
