/*
 * Holds one remote's side with an optional label and status, as a plain value class without logic.
 */
package com.veltanix.manager.features.essential_dashboard.ui.components

import com.veltanix.manager.ui_components.dashboard.DashboardRemoteSide
import com.veltanix.manager.ui_components.dashboard.DashboardRemoteStatus

class CompactRemote(
    val side: DashboardRemoteSide,
    val label: String?,
    val status: DashboardRemoteStatus?,
)
