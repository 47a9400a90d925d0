/*
 * Keeps the app's primary color in step with the customize state's preferred theme color for as
 * long as the given scope runs. Because states with no visible color are dropped, the theme keeps
 * the last color it had. distinctUntilChanged stops the same color from being set again.
 */
package com.veltanix.manager.features.essential_customize.redux

import com.veltanix.manager.features.app_theme.AppThemeService
import com.veltanix.manager.utils.Enhancer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEach

class EssentialCustomizeThemeEnhancer(
    private val appThemeService: AppThemeService,
) : Enhancer<EssentialCustomizeAction, EssentialCustomizeState> {

    override fun onCreate(scope: CoroutineScope, dispatch: (EssentialCustomizeAction) -> Unit, state: StateFlow<EssentialCustomizeState>) {
        state
            .mapNotNull { it.preferredThemeColor() }
            .distinctUntilChanged()
            .onEach { color -> appThemeService.setPrimaryColor(color) }
            .launchIn(scope)
    }
}
