/*
 * Builds an EssentialRecoveryViewModel from navigation, selection, USB, firmware-catalog and
 * analytics services, each resolved from the given Koin scope when invoked.
 */
package com.veltanix.manager.product.phaseessential

import com.veltanix.manager.features.analytics.AnalyticsManager
import com.veltanix.manager.features.app_navigation.Navigator
import com.veltanix.manager.features.essential_recovery.redux.EssentialRecoveryViewModel
import com.veltanix.manager.features.essential_update.EssentialFirmwareCatalog
import com.veltanix.manager.features.essential_usb.EssentialUsbService
import com.veltanix.manager.features.phase_selection.PhaseSelectionService
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Like the update factory, this one asks the scope for EssentialFirmwareCatalog and
 * EssentialUsbService. Whether both get the same instance depends on how those types are
 * registered.
 */
val EssentialRecoveryViewModelFactory: Function2<Scope, ParametersHolder, EssentialRecoveryViewModel> = {
    scope,
    _,
    ->
    EssentialRecoveryViewModel(
        scope.get<Navigator>(),
        scope.get<PhaseSelectionService>(),
        scope.get<EssentialUsbService>(),
        scope.get<EssentialFirmwareCatalog>(),
        scope.get<AnalyticsManager>(),
    )
}
