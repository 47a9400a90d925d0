/*
 * Builds an EssentialUpdateViewModel from a Koin scope, in the (Scope, ParametersHolder) shape of
 * a Koin definition. Its six services are looked up with scope.get only when the lambda runs, so
 * nothing is resolved until the view model is requested.
 */
package com.veltanix.manager.product.phaseessential

import com.veltanix.manager.features.analytics.AnalyticsManager
import com.veltanix.manager.features.app_navigation.routing.ExternalIntentResolver
import com.veltanix.manager.features.essential_update.EssentialFirmwareCatalog
import com.veltanix.manager.features.essential_update.EssentialForceUpdateService
import com.veltanix.manager.features.essential_update.EssentialUpdateService
import com.veltanix.manager.features.essential_update.redux.EssentialUpdateViewModel
import com.veltanix.manager.features.essential_usb.EssentialUsbService
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Any caller-supplied parameters are ignored. The arguments are positional, so their order must
 * follow the constructor.
 */
val EssentialUpdateViewModelFactory: Function2<Scope, ParametersHolder, EssentialUpdateViewModel> = {
    scope,
    _,
    ->
    EssentialUpdateViewModel(
        scope.get<ExternalIntentResolver>(),
        scope.get<EssentialUsbService>(),
        scope.get<EssentialForceUpdateService>(),
        scope.get<EssentialFirmwareCatalog>(),
        scope.get<AnalyticsManager>(),
        scope.get<EssentialUpdateService>(),
    )
}
