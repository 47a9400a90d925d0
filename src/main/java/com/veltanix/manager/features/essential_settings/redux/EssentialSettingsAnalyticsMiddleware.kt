/*
 * Intercepts settings actions on their way through the middleware chain and records analytics
 * events for the ones the settings screen cares about. Each tracked handler except the tab one
 * first hands the action to the next middleware, so state updates happen before logging. Logging
 * is then launched on the injected coroutine scope, so dispatch never waits for the analytics
 * call. Actions it does not track pass straight through untouched.
 */
package com.veltanix.manager.features.essential_settings.redux

import com.veltanix.manager.features.analytics.AnalyticsManager
import com.veltanix.manager.features.essential_settings.EssentialDvsSignal
import com.veltanix.manager.utils.Middleware
import com.veltanix.sdk.product.essential.parsers.VinylSpeed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class EssentialSettingsAnalyticsMiddleware(
    private val coroutineScope: CoroutineScope,
    private val analyticsManager: AnalyticsManager,
) : Middleware<EssentialSettingsAction, EssentialSettingsSideEffect> {

    /**
     * Each branch does its own forwarding, so the fallback branch is the only place that calls
     * next without logging.
     */
    override fun onDispatched(
        context: Middleware.Context<
            EssentialSettingsAction,
            EssentialSettingsSideEffect,
            >,
        action: EssentialSettingsAction,
    ) = when (action) {
        is EssentialSettingsAction.TabSelection -> trackSettingsTabSelection(action)
        // StartCalibration is a singleton object, so it is matched by equality and needs no cast
        // or payload.
        EssentialSettingsAction.StartCalibration -> trackStartCalibration(context)
        is EssentialSettingsAction.SelectDvsSignal -> trackSelectDvsSignal(context, action)
        is EssentialSettingsAction.ApplyCustomFrequency -> trackApplyCustomFrequency(context, action)
        is EssentialSettingsAction.SelectVinylSpeed -> trackSelectVinylSpeed(context, action)
        is EssentialSettingsAction.SetShutdownTimeMs -> trackSetShutdownTimeMs(context, action)
        else -> context.next(action)
    }

    private fun trackStartCalibration(
        context: Middleware.Context<
            EssentialSettingsAction,
            EssentialSettingsSideEffect,
            >,
    ) {
        // Forwards the singleton itself, which is the same instance that matched in onDispatched.
        context.next(EssentialSettingsAction.StartCalibration)
        coroutineScope.launch {
            analyticsManager.logEvent(
                eventName = "phase_ess_settings_calibration_triggered",
            )
        }
    }

    private fun trackSelectDvsSignal(
        context: Middleware.Context<EssentialSettingsAction, EssentialSettingsSideEffect>,
        action: EssentialSettingsAction.SelectDvsSignal,
    ) {
        context.next(action)
        // A CUSTOM pick logs nothing here. The custom choice is logged later, with its frequency,
        // when the frequency is applied.
        if (action.signal == EssentialDvsSignal.CUSTOM) return
        coroutineScope.launch {
            analyticsManager.logEvent(
                eventName = "phase_ess_setup_select_dj_soft_triggered",
                params = mapOf(
                    "dj_software" to action.signal.analyticsName
                ),
            )
        }
    }

    private fun trackApplyCustomFrequency(
        context: Middleware.Context<EssentialSettingsAction, EssentialSettingsSideEffect>,
        action: EssentialSettingsAction.ApplyCustomFrequency,
    ) {
        context.next(action)
        // Sends the lowercase CUSTOM name as the software, so reports group it with the other
        // signal picks under the same event name.
        coroutineScope.launch {
            analyticsManager.logEvent(
                eventName = "phase_ess_setup_select_dj_soft_triggered",
                params = mapOf(
                    "dj_software" to EssentialDvsSignal.CUSTOM.analyticsName,
                    "custom_frequency" to action.customFrequency.toString()
                ),
            )
        }
    }

    private fun trackSelectVinylSpeed(
        context: Middleware.Context<EssentialSettingsAction, EssentialSettingsSideEffect>,
        action: EssentialSettingsAction.SelectVinylSpeed,
    ) {
        context.next(action)
        coroutineScope.launch {
            analyticsManager.logEvent(
                eventName = "phase_ess_setup_remote_speed_triggered",
                params = mapOf(
                    "remote_speed" to action.vinylSpeed.analyticsValue
                ),
            )
        }
    }

    private fun trackSetShutdownTimeMs(
        context: Middleware.Context<EssentialSettingsAction, EssentialSettingsSideEffect>,
        action: EssentialSettingsAction.SetShutdownTimeMs,
    ) {
        context.next(action)
        coroutineScope.launch {
            analyticsManager.logEvent(
                eventName = "phase_ess_setup_remote_shutdown_delay_triggered",
                params = mapOf(
                    "shutdown_delay_ms" to action.shutdownTimeMs.toString(),
                    "shutdown_delay_minutes" to (action.shutdownTimeMs / 60_000).toString()
                ),
            )
        }
    }

    private fun trackSettingsTabSelection(action: EssentialSettingsAction.TabSelection) {
        // Takes no context, so this path only launches the log call.
        coroutineScope.launch {
            analyticsManager.logEvent(
                eventName = "phase_ess_tab_settings_navigation",
                params = mapOf("tab" to action.tabName),
            )
        }
    }

    /**
     * Uses the enum constant's name in lowercase, for example CUSTOM becomes "custom".
     */
    private val EssentialDvsSignal.analyticsName: String get() = name.lowercase()
    /**
     * The when has no else branch, so adding a VinylSpeed constant stops this from compiling until
     * it is mapped here.
     */
    private val VinylSpeed.analyticsValue: String get() = when (this) {
        VinylSpeed.RPM_33 -> "33"
        VinylSpeed.RPM_45 -> "45"
        VinylSpeed.RPM_78 -> "78"
    }
}
