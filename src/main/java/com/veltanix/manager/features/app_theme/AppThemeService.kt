/*
 * Holds the app's theme: the primary colour the UI is tinted with and the preferred background
 * whose accent colour is the fallback when no device gives one.
 */
package com.veltanix.manager.features.app_theme

import androidx.compose.ui.graphics.Color
import com.veltanix.manager.features.app_theme.ui.AppColors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

data class ThemeState(
    val primaryColor: Color,
    val preferredBackground: PreferredBackground,
)

/** The background the user prefers, with the accent colour that goes with it. */
data class PreferredBackground(val accentColor: Color)

class AppThemeService {
    private val state = MutableStateFlow(ThemeState(AppColors.orange, PreferredBackground(AppColors.orange)))

    val themeState: StateFlow<ThemeState> = state.asStateFlow()

    fun setPrimaryColor(color: Color) {
        state.update { it.copy(primaryColor = color) }
    }
}
