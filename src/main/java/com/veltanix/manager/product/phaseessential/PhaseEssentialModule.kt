/*
 * Registers the Essential product family's implementations in a Koin module. Shared feature
 * contracts such as navigation, theme, recovery, onboarding and tray are bound under the
 * `PhaseEssential.name` qualifier, so common code can pick this family's version by name.
 * Essential-only services are bound without a qualifier and resolved by type. Most contributors
 * take the single `EssentialUsbService` through `get()`, so they all share one USB service. Koin
 * resolves lazily, when an instance is first requested, so the order of declarations does not
 * matter, but a missing binding fails only at that first lookup.
 */
package com.veltanix.manager.product.phaseessential

import androidx.navigation3.runtime.NavBackStack
import com.veltanix.manager.features.app_navigation.HomeEssentialSubRouteKey

import com.veltanix.manager.features.analytics.AnalyticsInventoryContributor
import com.veltanix.manager.features.analytics.RemoteHealthSource
import com.veltanix.manager.features.app_crash_handler.CrashContextContributor
import com.veltanix.manager.features.app_dev.ui.DevPanel
import com.veltanix.manager.features.app_navigation.ProductNavigation
import com.veltanix.manager.features.app_navigation.routing.ProductFileMatcher
import com.veltanix.manager.features.app_theme.ThemeContributor
import com.veltanix.manager.features.device_recovery.RecoveryMonitor
import com.veltanix.manager.features.essential_calibration.EssentialCalibrationService
import com.veltanix.manager.features.essential_calibration.EssentialCalibrationServiceImpl
import com.veltanix.manager.features.essential_customize.redux.EssentialCustomizeViewModel
import com.veltanix.manager.features.essential_dashboard.redux.EssentialDashboardViewModel
import com.veltanix.manager.features.essential_dev.EssentialDevSettings
import com.veltanix.manager.features.essential_dev.ui.EssentialDevPanel
import com.veltanix.manager.features.essential_home.redux.HomeEssentialViewModel
import com.veltanix.manager.features.essential_monitoring.EssentialMonitoringSources
import com.veltanix.manager.features.essential_pairing.EssentialPairingService
import com.veltanix.manager.features.essential_pairing.EssentialPairingServiceImpl
import com.veltanix.manager.features.essential_recovery.redux.EssentialRecoveryViewModel
import com.veltanix.manager.features.essential_remote_health.DebugLogCounterStore
import com.veltanix.manager.features.essential_remote_health.EssentialRemoteHealthSource
import com.veltanix.manager.features.essential_settings.redux.EssentialSettingsViewModel
import com.veltanix.manager.features.essential_update.EssentialFirmwareCatalog
import com.veltanix.manager.features.essential_update.EssentialFirmwareCatalogImpl
import com.veltanix.manager.features.essential_update.EssentialForceUpdateService
import com.veltanix.manager.features.essential_update.EssentialForceUpdateServiceImpl
import com.veltanix.manager.features.essential_update.EssentialUpdateService
import com.veltanix.manager.features.essential_update.redux.EssentialUpdateViewModel
import com.veltanix.manager.features.essential_usb.EssentialReadinessProbe
import com.veltanix.manager.features.essential_usb.EssentialUsbService
import com.veltanix.manager.features.phase_connection_product.ui.ProductCardVisual
import com.veltanix.manager.features.phase_device_name.DeviceNameAccess
import com.veltanix.manager.features.phase_device_readiness.DeviceReadinessProbe
import com.veltanix.manager.features.phase_monitoring.UsbBusySignal
import com.veltanix.manager.features.phase_monitoring.catalog.MonitoringSourceProvider
import com.veltanix.manager.features.phase_onboarding.EssentialOnboardingInstaller
import com.veltanix.manager.features.phase_onboarding.OnboardingFamilyInstaller
import com.veltanix.manager.features.phase_onboarding.ProductOnboarding
import com.veltanix.manager.features.phase_onboarding.ProductTutorials
import com.veltanix.manager.features.phase_snapshot.ProductSnapshotSource
import com.veltanix.manager.product.ProductDeviceSource
import com.veltanix.manager.ui_components.menu.TrayContribution
import com.veltanix.manager.ui_components.phase.product.ProductDeviceVisual

import org.koin.core.module.dsl.singleOf
import org.koin.core.module.dsl.viewModelOf
import org.koin.core.qualifier.named
import org.koin.dsl.module

/** The Essential product's domain wiring. */
val phaseEssentialModule = module {
    // Every product-contract binding uses this same name qualifier. A consumer asking for the
    // interface without `named(PhaseEssential.name)` will not reach these definitions.
    single<ProductDeviceSource<*>>(named(PhaseEssential.name)) { PhaseEssentialDeviceSource(get()) }

    single<UsbBusySignal>(named(PhaseEssential.name)) { PhaseEssentialUsbBusySignal(get()) }

    // The `PhaseEssential` object itself is passed in, so the monitoring sources are tied to this
    // family.
    single<MonitoringSourceProvider>(named(PhaseEssential.name)) { EssentialMonitoringSources(PhaseEssential) }

    // One back stack lives for the whole Koin context, so sub-navigation state persists across
    // screens. Its string qualifier must match the one the `ProductNavigation` binding below asks
    // for exactly, or resolution fails when the navigation is first built.
    single<NavBackStack<HomeEssentialSubRouteKey>>(named("home_essential_sub_back_stack")) {
        NavBackStack()
    }

    single<ProductNavigation>(named(PhaseEssential.name)) {
        PhaseEssentialNavigation(backStack = get(named("home_essential_sub_back_stack")))
    }

    single<RecoveryMonitor>(named(PhaseEssential.name)) {
        // The explicit type parameter makes this positional argument resolve the unqualified
        // `EssentialUsbService` single below. The recovery monitor therefore shares its instance
        // with every other contributor.
        PhaseEssentialRecoveryMonitor(
            scope = get(),
            phaseSelectionService = get(),
            get<EssentialUsbService>(),
        )
    }

    single<AnalyticsInventoryContributor>(named(PhaseEssential.name)) {
        PhaseEssentialAnalyticsInventory(essentialUsbService = get())
    }

    single<RemoteHealthSource>(named(PhaseEssential.name)) {
        // `DebugLogCounterStore` is built inline and never registered, so only this health source
        // holds it. Because the enclosing definition is a single, one store exists per Koin
        // context.
        EssentialRemoteHealthSource(
            essentialUsbService = get(),
            logCounters = DebugLogCounterStore(get()),
        )
    }

    single<DeviceNameAccess>(named(PhaseEssential.name)) {
        PhaseEssentialDeviceName(essentialUsbService = get())
    }

    single<ThemeContributor>(named(PhaseEssential.name)) {
        PhaseEssentialTheme(
            essentialUsbService = get(),
            appThemeService = get(),
        )
    }

    single<ProductFileMatcher>(named(PhaseEssential.name)) {
        // The file matcher is an object, so the single returns that existing instance and no new
        // one is created.
        PhaseEssentialFirmwareFiles
    }

    // ── UI contract ─────────────────────────────────────────

    single<ProductDeviceVisual>(named(PhaseEssential.name)) {
        PhaseEssentialDeviceVisual(essentialUsbService = get())
    }

    single<ProductOnboarding>(named(PhaseEssential.name)) {
        PhaseEssentialOnboarding(essentialUsbService = get())
    }

    // Stateless — no dependencies.
    single<ProductTutorials>(named(PhaseEssential.name)) {
        // The binding returns an object that needs no dependencies.
        PhaseEssentialTutorials
    }

    single<CrashContextContributor>(named(PhaseEssential.name)) {
        PhaseEssentialCrashContext(essentialUsbService = get())
    }

    single<ProductSnapshotSource>(named(PhaseEssential.name)) {
        PhaseEssentialSnapshotSource(essentialUsbService = get())
    }

    // Stateless — no dependencies.
    single<ProductCardVisual>(named(PhaseEssential.name)) {
        PhaseEssentialCardVisual
    }

    single<TrayContribution>(named(PhaseEssential.name)) {
        // Both the USB service and the pairing service are injected. The pairing single below is
        // itself built on the same `EssentialUsbService`, so tray pairing and the pairing service
        // act on one shared connection.
        PhaseEssentialTrayPairing(
            scope = get(),
            phaseSelectionService = get(),
            essentialUsbService = get(),
            essentialPairingService = get()
        )
    }

    single<DeviceReadinessProbe>(named(PhaseEssential.name)) {
        EssentialReadinessProbe(essentialUsbService = get())
    }

    single<OnboardingFamilyInstaller>(named(PhaseEssential.name)) {
        // The installer receives `firmwareCatalog` from `get()`, resolved by the parameter's type
        // when the installer is first requested.
        EssentialOnboardingInstaller(
            essentialUsbService = get(),
            firmwareCatalog = get(),
        )
    }
    // ────────────────────────────────────────────────────────

    single<EssentialDevSettings> { EssentialDevSettings() }

    // Unlike `EssentialDevSettings` above it, the dev panel is named, so it is looked up through
    // the family qualifier.
    single<DevPanel>(named(PhaseEssential.name)) { EssentialDevPanel() }

    // This is the only place the USB service is constructed, and it has no qualifier. Every
    // `get<EssentialUsbService>()` and type-inferred `service = get()` of this type receives this
    // one instance.
    single<EssentialUsbService> {
        EssentialUsbService(
            scope = get(),
            phaseSelectionService = get(),
            criticalOperationGuard = get(),
            usbRuntime = get(),
        )
    }

    single<EssentialFirmwareCatalog> {
        // The catalog is constructed with no OS descriptor files, so it reads the bundled manifest.
        EssentialFirmwareCatalogImpl(osDescriptorFiles = listOf())
    }

    single<EssentialUpdateService> {
        EssentialUpdateService(get<EssentialDevSettings>())
    }

    single<EssentialCalibrationService> {
        EssentialCalibrationServiceImpl(get<EssentialDevSettings>())
    }

    single<EssentialPairingService> {
        EssentialPairingServiceImpl(
            scope = get(),
            essentialUsbService = get(),
            analyticsManager = get(),
            notificationManager = get(),
            appLifecycleService = get(),
        )
    }

    single<EssentialForceUpdateService> {
        EssentialForceUpdateServiceImpl()
    }

    // `singleOf` makes one update view model for the life of the Koin context, rather than one per
    // `ViewModelStoreOwner` as with `viewModelOf` below. Its state therefore survives leaving and
    // re-entering screens. Constructor parameters are filled by `get()` for each parameter type.
    singleOf(::EssentialUpdateViewModel)

    // `viewModelOf` creates an instance per `ViewModelStoreOwner` and resolves its constructor
    // parameters from this and other loaded modules. Each of these view models is discarded when
    // its owner is cleared.
    viewModelOf(::EssentialDashboardViewModel)
    viewModelOf(::EssentialCustomizeViewModel)
    viewModelOf(::EssentialSettingsViewModel)
    viewModelOf(::HomeEssentialViewModel)
    viewModelOf(::EssentialRecoveryViewModel)

}
