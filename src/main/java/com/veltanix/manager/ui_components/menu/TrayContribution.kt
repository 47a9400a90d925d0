/*
 * Rows a product family adds to the system tray menu while one of its devices is selected.
 */
package com.veltanix.manager.ui_components.menu

import com.veltanix.manager.product.ProductFamily
import kotlinx.coroutines.flow.StateFlow

/** One tray menu row: [onClick] runs when the row is chosen, only while [isEnabled]. */
data class MenuAction(
    val label: String,
    val isEnabled: Boolean = true,
    val onClick: () -> Unit,
)

interface TrayContribution {
    val family: ProductFamily
    val rows: StateFlow<List<MenuAction>>
}
