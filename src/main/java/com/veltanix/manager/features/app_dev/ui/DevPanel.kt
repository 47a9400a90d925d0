/*
 * A product family's part of the developer panel: its tool sections and a live view of the
 * selected device's state.
 */
package com.veltanix.manager.features.app_dev.ui

import androidx.compose.runtime.Composable
import com.veltanix.manager.product.ProductFamily

interface DevPanel {
    val family: ProductFamily

    @Composable
    fun Sections()

    @Composable
    fun SelectedDeviceState()
}
