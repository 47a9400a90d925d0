/*
 * Creates an EssentialDashboardViewModel by resolving its navigation, USB, device-name, user,
 * selection and locale services from the given Koin scope each time the lambda is invoked.
 */
package com.veltanix.manager.product.phaseessential

import com.veltanix.manager.features.app_localization.AppLocaleService
import com.veltanix.manager.features.app_navigation.Navigator
import com.veltanix.manager.features.essential_dashboard.redux.EssentialDashboardViewModel
import com.veltanix.manager.features.essential_usb.EssentialUsbService
import com.veltanix.manager.features.phase_device_name.PhaseDeviceNameService
import com.veltanix.manager.features.phase_selection.PhaseSelectionService
import com.veltanix.manager.features.user.UserService
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Koin's get throws if any of these types has no definition reachable from the scope, so every one
 * must be registered before the dashboard is requested.
 */
val EssentialDashboardViewModelFactory: Function2<Scope, ParametersHolder, EssentialDashboardViewModel> = {
    scope,
    _,
    ->
    EssentialDashboardViewModel(
        scope.get<Navigator>(),
        scope.get<EssentialUsbService>(),
        scope.get<PhaseDeviceNameService>(),
        scope.get<UserService>(),
        scope.get<PhaseSelectionService>(),
        scope.get<AppLocaleService>(),
    )
}
