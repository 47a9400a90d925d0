/*
 * Defines the actions the dashboard reducer handles: replacing the whole state, setting the DJ
 * name, opening the update screen and changing the app locale.
 */
package com.veltanix.manager.features.essential_dashboard.redux

import com.veltanix.manager.utils.Action
import dev.drewhamilton.poko.Poko
import java.util.Locale

sealed interface EssentialDashboardAction : Action {

    // region Action Creators

    @Poko
    class SetState(val newState: EssentialDashboardState) : EssentialDashboardAction
    @Poko
    class SetDjName(val djName: String?) : EssentialDashboardAction
    data object NavigateToUpdateScreen : EssentialDashboardAction
    @Poko
    class SetLocale(val locale: Locale) : EssentialDashboardAction

    // endregion

}
