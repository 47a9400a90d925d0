/*
 * Supplies a HomeEssentialViewModel with selection, navigation, user and update services resolved
 * from the Koin scope.
 */
package com.veltanix.manager.product.phaseessential

import com.veltanix.manager.features.app_navigation.Navigator
import com.veltanix.manager.features.essential_home.redux.HomeEssentialViewModel
import com.veltanix.manager.features.essential_update.EssentialUpdateService
import com.veltanix.manager.features.phase_selection.PhaseSelectionService
import com.veltanix.manager.features.user.UserService
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * The arguments are positional and unnamed, so PhaseSelectionService must stay first and the rest
 * must keep constructor order.
 */
val HomeEssentialViewModelFactory: Function2<Scope, ParametersHolder, HomeEssentialViewModel> = {
    scope,
    _,
    ->
    HomeEssentialViewModel(
        scope.get<PhaseSelectionService>(),
        scope.get<Navigator>(),
        scope.get<UserService>(),
        scope.get<EssentialUpdateService>(),
    )
}
