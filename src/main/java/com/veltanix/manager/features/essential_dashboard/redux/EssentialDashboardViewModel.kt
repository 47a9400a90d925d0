/*
 * Turns dashboard actions into new states. The first state is built from the selected entry's
 * serial number and the current receiver and remote values, and enhancers built from the USB,
 * device-name and user services are passed to the base class. Only SetState and SetDjName change
 * the state; the navigation and locale actions run a side effect and return the current state.
 */
package com.veltanix.manager.features.essential_dashboard.redux

import com.veltanix.manager.features.app_localization.AppLocaleService
import com.veltanix.manager.features.app_navigation.EssentialUpdateScreenRouteKey
import com.veltanix.manager.features.app_navigation.Navigator
import com.veltanix.manager.features.essential_usb.EssentialUsbService
import com.veltanix.manager.features.phase_device_name.PhaseDeviceNameService
import com.veltanix.manager.features.phase_selection.PhaseSelectionService
import com.veltanix.manager.features.user.UserService
import com.veltanix.manager.utils.ReduxViewModel

class EssentialDashboardViewModel(
  private val navigator: Navigator,
  essentialUsbService: EssentialUsbService,
  phaseDeviceNameService: PhaseDeviceNameService,
  private val userService: UserService,
  phaseSelectionService: PhaseSelectionService,
  private val appLocaleService: AppLocaleService,
) : ReduxViewModel<EssentialDashboardState, EssentialDashboardAction, Any>(
  initialState = initialDashboardState(
    selectedSerialNumber = phaseSelectionService.selectedEntry.value?.serialNumber,
    receiver = essentialUsbService.receiverState().value,
    left = essentialUsbService.remoteLeftState().value,
    right = essentialUsbService.remoteRightState().value,
  ),
  enhancers = listOf(
    EssentialRemotePairingEnhancer(
      essentialUsbService = essentialUsbService,
      phaseDeviceNameService = phaseDeviceNameService,
    ),
    EssentialUserEnhancer(
      userService = userService,
    ),
  )
  ) {
  override fun reduce(action: EssentialDashboardAction): EssentialDashboardState {
    return when (action) {
      is EssentialDashboardAction.SetState -> {
        // An incoming state keeps the DJ name already held, so a fresh receiver snapshot does not
        // wipe a name set earlier.
        action.newState.withCurrentDjName()
      }

      is EssentialDashboardAction.SetDjName -> {
        when (val state = currentState) {
          is EssentialDashboardState.ConnectedEssentialDashboardState -> {
            state.copy(djName = action.djName)
          }

          else -> {
            // A DJ name that arrives while idle is dropped, not saved for a later connected state.
            state
          }
        }
      }

      is EssentialDashboardAction.NavigateToUpdateScreen -> {
        navigator.goTo(EssentialUpdateScreenRouteKey)
        currentState
      }

      is EssentialDashboardAction.SetLocale -> {
        // The locale is stored with the current user's id, or with null when the user flow holds
        // no value.
        appLocaleService.setLocale(locale = action.locale, userService.currentUser.value?.userId)
        currentState
      }
    }
  }

  // Keeps the DJ name of the current connected state when a new connected state arrives.
  private fun EssentialDashboardState.withCurrentDjName(): EssentialDashboardState {
    val state = currentState
    return if (this is EssentialDashboardState.ConnectedEssentialDashboardState &&
      state is EssentialDashboardState.ConnectedEssentialDashboardState
    ) {
      // For example, if the current state is connected with name "A", an incoming connected state
      // named "B" ends up with "A"; if the current state is idle, "B" is kept.
      copy(djName = state.djName)
    } else {
      this
    }
  }
}
