/*
 * Produces an EssentialCustomizeViewModel whose five dependencies, including PendingDeviceSaves
 * and a CoroutineScope, are all pulled from the Koin scope passed in.
 */
package com.veltanix.manager.product.phaseessential

import com.veltanix.manager.features.analytics.AnalyticsManager
import com.veltanix.manager.features.app_exit.PendingDeviceSaves
import com.veltanix.manager.features.app_theme.AppThemeService
import com.veltanix.manager.features.essential_customize.redux.EssentialCustomizeViewModel
import com.veltanix.manager.features.essential_usb.EssentialUsbService
import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * The CoroutineScope is resolved from the Koin scope rather than built here, so its lifetime is
 * whatever that registration gives it.
 */
val EssentialCustomizeViewModelFactory: Function2<Scope, ParametersHolder, EssentialCustomizeViewModel> = {
    scope,
    _,
    ->
    EssentialCustomizeViewModel(
        scope.get<EssentialUsbService>(),
        scope.get<AppThemeService>(),
        scope.get<AnalyticsManager>(),
        scope.get<PendingDeviceSaves>(),
        scope.get<CoroutineScope>(),
    )
}
