/*
 * The app's fixed palette.
 */
package com.veltanix.manager.features.app_theme.ui

import androidx.compose.ui.graphics.Color

/**
 * Each value is an ARGB literal whose alpha byte is FF, so every colour in the palette is fully
 * opaque.
 */
object AppColors {
    val red = Color(0xFFE5484D)
    val grayLight = Color(0xFFB4B4B4)
    val gray = Color(0xFF878787)
    val grayDarkLight = Color(0xFF3A3A3A)
    val green = Color(0xFF30A46C)
    /**
     * orange is both the starting primary colour and the preferred background's accent in
     * AppThemeService.
     */
    val orange = Color(0xFFF76B15)
}
