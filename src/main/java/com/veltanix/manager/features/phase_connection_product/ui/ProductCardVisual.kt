/*
 * How a product family draws its device card from a snapshot on the connection screen.
 */
package com.veltanix.manager.features.phase_connection_product.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.veltanix.manager.features.phase_snapshot.DeviceSnapshot
import com.veltanix.manager.product.ProductFamily

interface ProductCardVisual {
    val family: ProductFamily

    /** Draws the card [height] high; a null or foreign [snapshot] draws the card without state. */
    @Composable
    fun Card(snapshot: DeviceSnapshot?, height: Dp, modifier: Modifier)
}
