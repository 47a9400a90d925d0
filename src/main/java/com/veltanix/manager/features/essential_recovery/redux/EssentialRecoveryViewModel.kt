/*
 * Runs the recovery screen as a Redux-style view model that starts on BootloaderModeDetected and
 * sends actions to a single EssentialRecoveryMiddleware built from the injected services. It
 * reduces the progress and failure actions that come back into new states.
 */
package com.veltanix.manager.features.essential_recovery.redux

import com.veltanix.manager.features.analytics.AnalyticsManager
import com.veltanix.manager.features.app_navigation.Navigator
import com.veltanix.manager.features.essential_update.EssentialFirmwareCatalog
import com.veltanix.manager.features.essential_usb.EssentialUsbService
import com.veltanix.manager.features.phase_selection.PhaseSelectionService
import com.veltanix.manager.utils.ReduxViewModel

/**
 * middlewaresProvider receives a scope from ReduxViewModel and passes it on as the middleware's
 * coroutineScope.
 */
class EssentialRecoveryViewModel(
    navigator: Navigator,
    phaseSelectionService: PhaseSelectionService,
    private val essentialUsbService: EssentialUsbService,
    private val firmwareCatalog: EssentialFirmwareCatalog,
    analyticsManager: AnalyticsManager,
) : ReduxViewModel<EssentialRecoveryState, EssentialRecoveryAction, Any>(
    initialState = EssentialRecoveryState.BootloaderModeDetected(),
    middlewaresProvider = { scope ->
        listOf(
            EssentialRecoveryMiddleware(
                coroutineScope = scope,
                navigator = navigator,
                phaseSelectionService = phaseSelectionService,
                essentialUsbService = essentialUsbService,
                firmwareCatalog = firmwareCatalog,
                analyticsManager = analyticsManager,
            ),
        )
    },
) {
    // The reducer ignores the current state: each RepairProgress builds a fresh Repairing state
    // and each RepairFailed builds a RepairFailed state, while every other action goes to
    // unhandled from ReduxViewModel.
    override fun reduce(
        action: EssentialRecoveryAction,
    ): EssentialRecoveryState = when (action) {
        is EssentialRecoveryAction.RepairProgress -> action.toRepairingState()

        is EssentialRecoveryAction.RepairFailed -> EssentialRecoveryState.RepairFailed(
            receiverSerialNumber = action.receiverSerialNumber,
        )

        else -> unhandled(action)
    }
}
