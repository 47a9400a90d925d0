/*
 * Defines the actions the home screen store accepts: setting the connected-product flag, switching
 * device, and navigating to a menu destination.
 */
package com.veltanix.manager.features.essential_home.redux

import com.veltanix.manager.ui_components.nav_left_panel.MenuItemData
import com.veltanix.manager.utils.Action

sealed interface HomeEssentialAction : Action {
  data class SetHasConnectedProduct(val hasConnectedProduct: Boolean) : HomeEssentialAction
  data object SwitchDevice: HomeEssentialAction
  data class NavigateToSubScreen(val menuItemDestinationData: MenuItemData) : HomeEssentialAction
}
