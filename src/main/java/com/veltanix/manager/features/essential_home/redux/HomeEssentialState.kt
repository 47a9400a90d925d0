/*
 * Holds the home screen state: two flags that default to false, plus user info and update-state
 * streams that have no defaults and must be supplied.
 */
package com.veltanix.manager.features.essential_home.redux

import com.veltanix.manager.features.essential_update.redux.EssentialUpdateState
import com.veltanix.manager.ui_components.nav_left_panel.LeftPanelUserInfo
import com.veltanix.manager.utils.State
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

data class HomeEssentialState(
    val hasConnectedProduct: Boolean = false,
    val userInfo: Flow<LeftPanelUserInfo>,
    val essentialUpdateState: StateFlow<EssentialUpdateState>,
    val isUserAdvanced: Boolean = false,
) : State
