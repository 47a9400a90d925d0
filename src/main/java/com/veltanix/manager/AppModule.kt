/*
 * The app's own Koin bindings: the services that the product plugins' modules get() and that no
 * plugin provides.
 */
package com.veltanix.manager

import androidx.navigation3.runtime.NavBackStack
import com.veltanix.manager.features.app_navigation.Navigator
import com.veltanix.manager.features.app_navigation.ProductNavigation
import com.veltanix.manager.features.app_navigation.TopRouteKey
import com.veltanix.manager.product.phaseessential.PhaseEssential
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.core.module.Module
import org.koin.dsl.module

/** The app's module followed by every plugin's modules; [files] are the paths opened with the program. */
fun appModules(files: List<String>): List<Module> = listOf(appModule(files))

fun appModule(files: List<String>) = module {
    single<CoroutineScope> { CoroutineScope(SupervisorJob() + Dispatchers.Default) }
    single { Navigator(NavBackStack<TopRouteKey>(PhaseEssential.routes.home)) { getAll<ProductNavigation>() } }
}
