/*
 * Supplies the composable content for the Essential home and recovery navigation keys; only the
 * home entry is wrapped in the product morph scope, and the recovery entry ignores its key.
 */
package com.veltanix.manager.product.phaseessential

import androidx.compose.runtime.Composable
import com.veltanix.manager.features.app.ui.ProvideProductMorphScope
import com.veltanix.manager.features.app_navigation.EssentialRecoveryScreenRouteKey
import com.veltanix.manager.features.app_navigation.HomeEssentialScreenRouteKey
import com.veltanix.manager.features.essential_home.navigation.HomeEssentialScreenRoute
import com.veltanix.manager.features.essential_recovery.navigation.EssentialRecoveryScreenRoute

/** Entry content for the Essential home route, wrapped in the product morph scope. */
internal val homeEssentialEntryContent: @Composable (HomeEssentialScreenRouteKey) -> Unit = { key ->
    ProvideProductMorphScope {
        // PhaseEssential's default home key carries the dashboard key as this sub-route.
        HomeEssentialScreenRoute(key.subRoute)
    }
}

/** Entry content for the Essential recovery route. */
internal val essentialRecoveryEntryContent: @Composable (EssentialRecoveryScreenRouteKey) -> Unit = {
    EssentialRecoveryScreenRoute()
}
