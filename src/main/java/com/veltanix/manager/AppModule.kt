/*
 * The app's own Koin bindings: the services that the product plugins' modules get() and that no
 * plugin provides, followed by each plugin's modules.
 */
package com.veltanix.manager

import androidx.navigation3.runtime.NavBackStack
import com.veltanix.manager.features.analytics.AnalyticsManager
import com.veltanix.manager.features.app_exit.CriticalOperationGuard
import com.veltanix.manager.features.app_exit.PendingDeviceSaves
import com.veltanix.manager.features.app_lifecycle.AppLifecycleService
import com.veltanix.manager.features.app_localization.AppLocaleService
import com.veltanix.manager.features.app_navigation.Navigator
import com.veltanix.manager.features.app_navigation.ProductNavigation
import com.veltanix.manager.features.app_navigation.TopRouteKey
import com.veltanix.manager.features.app_navigation.routing.ExternalIntentResolver
import com.veltanix.manager.features.app_navigation.routing.ProductFileMatcher
import com.veltanix.manager.features.app_theme.AppThemeService
import com.veltanix.manager.features.app_update.redux.AppUpdateViewModel
import com.veltanix.manager.features.os_notifications.NotificationManager
import com.veltanix.manager.features.phase_device_name.PhaseDeviceNameService
import com.veltanix.manager.features.phase_selection.PhaseSelectionService
import com.veltanix.manager.features.phase_selection.UsbRuntime
import com.veltanix.manager.features.user.UserService
import com.veltanix.manager.product.ProductDeviceSource
import com.veltanix.manager.product.ProductPlugin
import com.veltanix.manager.product.phaseessential.PhaseEssentialPlugin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

/** The product plugins of this app; the first family's home is where the app opens. */
val plugins: List<ProductPlugin> = listOf(PhaseEssentialPlugin)

/** The app's module followed by every plugin's modules; [files] are the paths opened with the program. */
fun appModules(files: List<String>): List<Module> = listOf(appModule(files)) + plugins.flatMap { it.koinModules() }

fun appModule(files: List<String>) = module {
    single<CoroutineScope> { CoroutineScope(SupervisorJob() + Dispatchers.Default) }
    single { UsbRuntime() }
    single { PhaseSelectionService(get(), plugins.map { get<ProductDeviceSource<*>>(named(it.family.name)) }) }
    single { CriticalOperationGuard() }
    single { PendingDeviceSaves() }
    single { AppThemeService() }
    single { AnalyticsManager() }
    single { NotificationManager() }
    single { AppLifecycleService() }
    single { UserService() }
    single { PhaseDeviceNameService(getKoin(), get()) }
    single { AppLocaleService() }
    single { ExternalIntentResolver(files, plugins.map { get<ProductFileMatcher>(named(it.family.name)) }) }
    single { AppUpdateViewModel() }
    single {
        val home = plugins.first().family.routes!!.home
        Navigator(NavBackStack<TopRouteKey>(home)) { plugins.map { get<ProductNavigation>(named(it.family.name)) } }.apply {
            // Files a family claims open on its firmware update screen, where they show staged.
            get<ExternalIntentResolver>().pending.value?.family?.routes?.let { goTo(it.firmwareUpdate) }
        }
    }
}
