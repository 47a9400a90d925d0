package com.veltanix.manager

import com.veltanix.manager.features.app_navigation.EssentialDashboardScreenRouteKey
import com.veltanix.manager.features.app_navigation.HomeEssentialScreenRouteKey
import com.veltanix.manager.features.app_navigation.NavigationSection
import com.veltanix.manager.features.app_navigation.Navigator
import com.veltanix.manager.features.app_navigation.routing.RouteClass
import com.veltanix.manager.product.phaseessential.PhaseEssential
import org.junit.Assert.assertEquals
import org.junit.Test
import org.koin.dsl.koinApplication

class StartTest {
    @Test
    fun startOpensOnTheFamilyHomeWithItsDashboard() {
        val navigator = koinApplication { modules(appModules(emptyList())) }.koin.get<Navigator>()
        val home = navigator.topBackStack.single() as HomeEssentialScreenRouteKey
        assertEquals(PhaseEssential.routes.home, home)
        assertEquals(EssentialDashboardScreenRouteKey, home.subRoute)
        assertEquals(NavigationSection.DASHBOARD, home.navigationSection)
        assertEquals(RouteClass.FAMILY_HOME, home.routeClass())
        assertEquals(PhaseEssential, home.family)
    }
}
