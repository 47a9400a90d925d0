/*
 * Supplies the Phase Essential theme as a stream of primary colors. The color comes from the
 * receiver's back LED color and the left and right remotes. When no accent can be derived, it
 * falls back to the app's preferred background accent.
 */
package com.veltanix.manager.product.phaseessential

import com.veltanix.manager.features.app_theme.AppThemeService
import com.veltanix.manager.features.app_theme.ThemeContributor
import com.veltanix.manager.features.app_theme.ThemePreference
import com.veltanix.manager.features.essential_usb.EssentialUsbService
import com.veltanix.manager.features.essential_usb.essentialAccentColorOrNull
import com.veltanix.manager.product.ProductFamily
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

class PhaseEssentialTheme(
    essentialUsbService: EssentialUsbService,
    private val appThemeService: AppThemeService,
) : ThemeContributor {
    override val family: ProductFamily
        get() = PhaseEssential

    /**
     * combine emits whenever the receiver state or the remote states change. The fallback reads
     * themeState's current value at that moment, so a change to the app theme alone does not
     * trigger a new emission.
     */
    override val theme: Flow<ThemePreference> = combine(
        essentialUsbService.receiverState(),
        essentialUsbService.remoteStates(),
    ) { receiverState, remoteStates ->
        ThemePreference.PrimaryColor(
            essentialAccentColorOrNull(
                receiverState?.backLedColor,
                remoteStates.left,
                remoteStates.right,
            ) ?: appThemeService.themeState.value.preferredBackground.accentColor,
        )
    }
}
