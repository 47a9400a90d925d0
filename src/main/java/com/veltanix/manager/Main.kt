/*
 * The program's start: Koin with the app's module and each product plugin's modules, then one
 * window that shows the top-level navigation, opening on the first family's home. The window's
 * menu holds what the families add to the tray and the developer panel.
 */
package com.veltanix.manager

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.rememberTrayState
import androidx.compose.ui.window.rememberWindowState
import androidx.compose.ui.unit.dp
import com.veltanix.manager.features.analytics.AnalyticsManager
import com.veltanix.manager.features.analytics.reportConnectedDevices
import com.veltanix.manager.features.os_notifications.NotificationManager
import com.veltanix.manager.ui_components.menu.MenuAction
import java.awt.SystemTray
import kotlinx.coroutines.flow.Flow
import org.jetbrains.compose.resources.painterResource
import androidx.compose.ui.window.MenuBar
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.navigation3.runtime.NavEntry
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberSaveableStateHolderNavEntryDecorator
import androidx.navigation3.ui.NavDisplay
import com.veltanix.manager.features.app_crash_handler.CrashContextContributor
import com.veltanix.manager.features.app_crash_handler.installCrashHandler
import com.veltanix.manager.features.app_dev.ui.DevPanel
import com.veltanix.manager.features.app_dev.ui.DevPanelWindow
import com.veltanix.manager.features.app_lifecycle.AppLifecycleService
import com.veltanix.manager.features.app_lifecycle.FollowWindowFocus
import com.veltanix.manager.features.app_localization.AppLocaleService
import com.veltanix.manager.features.app_localization.ProvideAppLocale
import com.veltanix.manager.features.app_navigation.ConnectionProductScreenRouteKey
import com.veltanix.manager.features.app_navigation.Navigator
import com.veltanix.manager.features.app_navigation.ProductNavigation
import com.veltanix.manager.features.app_navigation.TopRouteKey
import com.veltanix.manager.features.app_theme.AppThemeService
import com.veltanix.manager.features.app_theme.ThemeContributor
import com.veltanix.manager.features.app_theme.ThemePreference
import com.veltanix.manager.features.device_recovery.RecoveryMonitor
import com.veltanix.manager.features.device_recovery.stuckFamily
import com.veltanix.manager.features.phase_connection_product.ui.ConnectionProductScreen
import com.veltanix.manager.features.phase_onboarding.OnboardingRouteKey
import com.veltanix.manager.features.phase_onboarding.OnboardingScreen
import com.veltanix.manager.features.phase_onboarding.startOnboardingOnFirstConnection
import com.veltanix.manager.features.phase_selection.PhaseSelectionService
import com.veltanix.manager.ui_components.menu.TrayContribution
import com.veltanix.manager.features.app_exit.CriticalOperationGuard
import com.veltanix.manager.features.app_exit.PendingDeviceSaves
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import org.koin.compose.getKoin
import org.koin.compose.koinInject
import org.koin.core.context.startKoin
import org.koin.core.qualifier.named

/**
 * Koin starts before any lookup below, and the program arguments become the file list that
 * ExternalIntentResolver receives. The crash handler is installed and device reporting started
 * before the window is composed, so both cover the whole UI lifetime.
 */
fun main(args: Array<String>) {
    val koin = startKoin { modules(appModules(args.toList())) }.koin
    // Each plugin must bind a CrashContextContributor under its family name, since koin.get fails
    // on a missing definition. The handler also watches the selection in the shared scope.
    installCrashHandler(
        plugins.map { koin.get<CrashContextContributor>(named(it.family.name)) },
        koin.get<PhaseSelectionService>(),
        koin.get<CoroutineScope>(),
    )
    // Both untyped koin.get() calls resolve by parameter type: PhaseSelectionService and the
    // shared CoroutineScope. The call only launches collectors and returns at once.
    koin.get<AnalyticsManager>().reportConnectedDevices(koin, koin.get(), plugins.map { it.family }, koin.get())
    application {
        // This flag lives at application level so the developer panel opens as its own window
        // beside the main one, not inside it.
        var devPanelOpen by remember { mutableStateOf(false) }
        // Without system tray support, AppTray is never composed, and NotificationManager never
        // receives a tray state.
        if (SystemTray.isSupported()) AppTray()
        // The window closes once pending device saves and critical operations have finished.
        val onClose: () -> Unit = {
            koin.get<CoroutineScope>().launch {
                // Saves are awaited before critical operations, and the window stays open until
                // both waits end. Each close request launches another waiting coroutine in the
                // shared Default scope.
                koin.get<PendingDeviceSaves>().awaitSaves()
                koin.get<CriticalOperationGuard>().awaitNoCriticalOperation()
                // The waits run on Dispatchers.Default, so this switches to the Main dispatcher
                // before ending the application.
                withContext(Dispatchers.Main) { exitApplication() }
            }
        }
        // The window's title comes from the first plugin, the same family whose home the back
        // stack opens on.
        Window(onCloseRequest = onClose, rememberWindowState(width = 1280.dp, height = 820.dp), title = plugins.first().family.displayName) {
            // MenuBar needs the window's FrameWindowScope, so the menu is composed inside the
            // Window block.
            AppMenu(onOpenDevPanel = { devPanelOpen = true })
            FollowWindowFocus(koinInject<AppLifecycleService>())
            App()
        }
        // The panel window is in composition only while the flag is set. Its onClose clears the
        // flag, which removes the window.
        if (devPanelOpen) {
            // One DevPanel per family, looked up by family name and remembered for as long as the
            // panel stays open.
            val panels = remember { plugins.map { koin.get<DevPanel>(named(it.family.name)) } }
            DevPanelWindow(panels, onClose = { devPanelOpen = false })
        }
    }
}

/** The app's tray icon, with the rows the families add; notifications show as its messages. */
@Composable
private fun ApplicationScope.AppTray() {
    // The same tray state is handed to NotificationManager on every recomposition, so
    // notifications go through this tray.
    val trayState = rememberTrayState()
    // Until the combined flow first emits, the tray menu has no rows.
    val rows by trayRows().collectAsState(emptyList())
    koinInject<NotificationManager>().trayState = trayState
    // The icon comes from the first plugin's low-definition illustration with !!, so that family
    // must provide one or the tray cannot be built.
    Tray(
        painterResource(plugins.first().family.lowDefIllustrationResource!!),
        state = trayState,
        menu = { rows.forEach { Item(it.label, enabled = it.isEnabled, onClick = it.onClick) } },
    )
}

/**
 * Merges every family's TrayContribution rows into one list in plugin order. combine emits only
 * after each family's flow has emitted once. remember keeps one flow per call site, so
 * collectAsState does not restart on recomposition. The tray and the menu each build their own.
 */
@Composable
private fun trayRows(): Flow<List<MenuAction>> {
    val koin = getKoin()
    return remember { combine(plugins.map { koin.get<TrayContribution>(named(it.family.name)).rows }) { it.toList().flatten() } }
}

/** The rows the families add to the tray, in the window's menu, and the developer panel. */
@Composable
private fun FrameWindowScope.AppMenu(onOpenDevPanel: () -> Unit) {
    // These are the same rows as the tray, collected separately by this window's menu.
    val rows by trayRows().collectAsState(emptyList())
    MenuBar {
        Menu("Device") {
            rows.forEach { Item(it.label, enabled = it.isEnabled, onClick = it.onClick) }
        }
        // This sets the application-level flag that composes DevPanelWindow.
        Menu("Developer") { Item("Developer panel", onClick = onOpenDevPanel) }
    }
}

/** While a device is selected, the app's primary colour follows its family's theme contribution. */
@Composable
private fun FollowSelectedFamilyTheme() {
    val koin = getKoin()
    val selection = koinInject<PhaseSelectionService>()
    val themeService = koinInject<AppThemeService>()
    // It starts once per composition. collectLatest cancels the previous family's theme collection
    // whenever the selection changes.
    LaunchedEffect(Unit) {
        selection.selectedEntry.collectLatest { entry ->
            val contributor = entry?.let { koin.getOrNull<ThemeContributor>(named(it.productType.name)) }
            // Only PrimaryColor preferences are applied; any other ThemePreference is ignored.
            contributor?.theme?.collect { if (it is ThemePreference.PrimaryColor) themeService.setPrimaryColor(it.color) }
        }
    }
}

/** The window's content: the top-level navigation over the app's back stack. */
@Composable
fun App() {
    val navigator = koinInject<Navigator>()
    val koin = getKoin()
    // These are resolved once per composition of App and reused each time the entry provider is
    // built.
    val navigations = remember { plugins.map { koin.get<ProductNavigation>(named(it.family.name)) } }
    val theme by koinInject<AppThemeService>().themeState.collectAsState()
    val scope = koinInject<CoroutineScope>()
    // remember keeps a single stuckFamily state built in the shared scope from every family's
    // RecoveryMonitor.
    val stuck by remember { stuckFamily(plugins.map { koin.get<RecoveryMonitor>(named(it.family.name)) }, scope) }
        .collectAsState()
    // A device stuck in its bootloader leads to its family's recovery screen.
    LaunchedEffect(stuck) { stuck?.routes?.let { navigator.goTo(it.recovery) } }
    FollowSelectedFamilyTheme()
    // Each family's onboarding watch runs in its own child coroutine, so one family waiting for
    // its first connection does not hold up the others.
    LaunchedEffect(Unit) { plugins.forEach { launch { koin.startOnboardingOnFirstConnection(it.family, navigator) } } }
    ProvideAppLocale(koinInject<AppLocaleService>()) {
        // Only the primary colour follows the theme service; the rest is Material's light scheme.
        MaterialTheme(colorScheme = lightColorScheme(primary = theme.primaryColor)) {
            NavDisplay(
                backStack = navigator.topBackStack,
                onBack = navigator::back,
                entryDecorators = listOf(rememberSaveableStateHolderNavEntryDecorator()),
                // A key no family registered shows nothing rather than ending the program.
                entryProvider = entryProvider<TopRouteKey>(fallback = { NavEntry(it) {} }) {
                    // Family entries are registered first, then the two app-level screens,
                    // onboarding and connection product.
                    navigations.forEach { with(it) { registerEntries() } }
                    entry<ConnectionProductScreenRouteKey> { ConnectionProductScreen(it.canGoBack) }
                    // The onboarding screen receives every plugin's family, not only the one that
                    // triggered it.
                    entry<OnboardingRouteKey> { OnboardingScreen(it, plugins.map { p -> p.family }) }
                },
            )
        }
    }
}
