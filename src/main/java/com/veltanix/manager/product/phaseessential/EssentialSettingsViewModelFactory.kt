/*
 * Assembles an EssentialSettingsViewModel from USB, analytics, calibration and pairing services
 * plus a CoroutineScope, each obtained through scope.get at call time.
 */
package com.veltanix.manager.product.phaseessential

import com.veltanix.manager.features.analytics.AnalyticsManager
import com.veltanix.manager.features.essential_calibration.EssentialCalibrationService
import com.veltanix.manager.features.essential_pairing.EssentialPairingService
import com.veltanix.manager.features.essential_settings.redux.EssentialSettingsViewModel
import com.veltanix.manager.features.essential_usb.EssentialUsbService
import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * The ParametersHolder is unused, so callers cannot pass per-screen values. Adding one would need
 * a constructor parameter and a matching positional argument here.
 */
val EssentialSettingsViewModelFactory: Function2<Scope, ParametersHolder, EssentialSettingsViewModel> = {
    scope,
    _,
    ->
    EssentialSettingsViewModel(
        scope.get<EssentialUsbService>(),
        scope.get<AnalyticsManager>(),
        scope.get<EssentialCalibrationService>(),
        scope.get<EssentialPairingService>(),
        scope.get<CoroutineScope>(),
    )
}
