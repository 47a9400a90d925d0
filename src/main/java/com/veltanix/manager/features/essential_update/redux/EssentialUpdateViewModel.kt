/*
 * Runs the Essential update screen as a redux store whose state mirrors EssentialUpdateService.
 * The store starts from the service's current state. Middleware for update work and analytics gets
 * the store's coroutine scope, while enhancers feed actions in from the USB service, the update
 * service and external file intents. reduce computes each new state and copies it back to the
 * service, except when the action itself came from the service. This keeps the two in sync without
 * echoing updates back and forth.
 */
package com.veltanix.manager.features.essential_update.redux

import com.veltanix.logger.Logger
import com.veltanix.manager.features.analytics.AnalyticsManager
import com.veltanix.manager.features.app_navigation.routing.ExternalIntentResolver
import com.veltanix.manager.features.essential_update.EssentialFirmwareCatalog
import com.veltanix.manager.features.essential_update.EssentialForceUpdateService
import com.veltanix.manager.features.essential_update.EssentialUpdateService
import com.veltanix.manager.features.essential_usb.EssentialUsbService
import com.veltanix.manager.utils.ReduxViewModel

class EssentialUpdateViewModel(
    externalIntentResolver: ExternalIntentResolver,
    essentialUsbService: EssentialUsbService,
    forceUpdateService: EssentialForceUpdateService,
    firmwareCatalog: EssentialFirmwareCatalog,
    analyticsManager: AnalyticsManager,
    private val essentialUpdateService: EssentialUpdateService
) : ReduxViewModel<
        EssentialUpdateState,
        EssentialUpdateAction,
        EssentialUpdateSideEffect
        >(
    initialState = essentialUpdateService.state.value,
    middlewaresProvider = { scope ->
        listOf(
            EssentialUpdateMiddleware(
                coroutineScope = scope,
                essentialUsbService = essentialUsbService,
                forceUpdateService = forceUpdateService,
                firmwareCatalog = firmwareCatalog
            ),
            EssentialUpdateAnalyticsMiddleware(
                coroutineScope = scope,
                analyticsManager = analyticsManager
            )
        )
    },
    enhancers = listOf(
        SelectedEssentialUpdateEnhancer(
            essentialUsbService = essentialUsbService,
            essentialUpdateService = essentialUpdateService,
            forceUpdateService = forceUpdateService,
            firmwareCatalog = firmwareCatalog
        ),
        EssentialUpdateServiceEnhancer(essentialUpdateService = essentialUpdateService),
        PendingEssentialFirmwareFileEnhancer(externalIntentResolver = externalIntentResolver),
    ),
) {
    override fun reduce(action: EssentialUpdateAction): EssentialUpdateState {
        val state = when {
            // A service update replaces the whole state rather than merging into it.
            action is EssentialUpdateAction.UpdateFromService -> action.newState

            // Both the status and the force-update infos are cleared, so no stale update info
            // outlives an availability check.
            action == EssentialUpdateAction.SetNoEssentialUpdateAvailable -> {
                currentState.copy(
                    status = EssentialUpdateState.UpdateStatus.Idle,
                    forceUpdateInfos = emptyList()
                )
            }

            action is EssentialUpdateAction.SetEssentialUpdateAvailable -> {
                currentState.withUpdateAvailable(action.targetVersion, action.forceUpdateInfos)
            }

            action is EssentialUpdateAction.SetReceiver -> {
                currentState.copy(receiver = action.receiver)
            }

            // Dismissal only applies while an update is available. For any other status the state
            // is returned unchanged, so a dismiss never changes Idle or other statuses.
            action == EssentialUpdateAction.SetEssentialUpdateDismissed -> {
                (currentState.status as? EssentialUpdateState.UpdateStatus.UpdateAvailable)
                    ?.let { currentStatus ->
                        currentState.copy(status = currentStatus.copy(dismissed = true))
                    }
                    ?: currentState
            }

            action is EssentialUpdateAction.UpdateForceEssentialUpdateInfo -> {
                currentState.copy(forceUpdateInfos = action.updateInfos)
            }

            // These actions leave the state unchanged in the reducer.
            action is EssentialUpdateAction.StartEssentialUpdate -> currentState
            action is EssentialUpdateAction.StartEssentialDeviceUpdate -> currentState
            action is EssentialUpdateAction.EssentialUpdateFailed -> currentState
            action == EssentialUpdateAction.EssentialUpdateSuccess -> currentState
            else -> {
                Logger.warn("EssentialUpdateViewModel -> TODO - implement dispatch action $action")
                currentState
            }
        }
        // UpdateFromService is excluded because its state already came from the service, and
        // writing it back would echo it. The inequality check skips writes for no-op actions. For
        // example, a dismiss while Idle yields an equal state and makes no service call.
        if (action !is EssentialUpdateAction.UpdateFromService && state != currentState) {
            essentialUpdateService.updateState { state }
        }
        return state
    }
}
