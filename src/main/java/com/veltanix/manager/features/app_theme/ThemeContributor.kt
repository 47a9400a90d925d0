/*
 * A product family's say in the app theme: while one of its devices is selected, the app follows
 * the preferences this contributor emits.
 */
package com.veltanix.manager.features.app_theme

import androidx.compose.ui.graphics.Color
import com.veltanix.manager.product.ProductFamily
import kotlinx.coroutines.flow.Flow

interface ThemeContributor {
    val family: ProductFamily
    val theme: Flow<ThemePreference>
}

sealed interface ThemePreference {
    data class PrimaryColor(val color: Color) : ThemePreference
}
