/*
 * Handles home actions before they reach the next stage: navigation and device switching go to the
 * navigator, and only actions that change state are forwarded through context.next.
 */
package com.veltanix.manager.features.essential_home.redux

import com.veltanix.manager.features.app_navigation.ConnectionProductScreenRouteKey
import com.veltanix.manager.features.app_navigation.HomeEssentialSubRouteKey
import com.veltanix.manager.features.app_navigation.Navigator
import com.veltanix.manager.utils.Middleware

class HomeEssentialMiddleware(
    private val navigator: Navigator,
) : Middleware<HomeEssentialAction, Any> {

  override fun onDispatched(context: Middleware.Context<HomeEssentialAction, Any>, action: HomeEssentialAction) {
    when (action) {
      is HomeEssentialAction.NavigateToSubScreen -> {
        navigator.goTo(action.menuItemDestinationData.destination)
        // The action goes on to the next stage only for home sub-routes; any other destination
        // just navigates and stops here.
        if(action.menuItemDestinationData.destination is HomeEssentialSubRouteKey){
          context.next(action)
        }
      }
      HomeEssentialAction.SwitchDevice -> navigator.goTo(ConnectionProductScreenRouteKey(true), true)
      is HomeEssentialAction.SetHasConnectedProduct -> context.next(action)
    }
  }

}
