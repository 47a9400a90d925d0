/*
 * Test helper: the settings screen's view model as the program's Koin builds it, over the simulated
 * receiver that SimKoinRule started unplugged ("none"); effects and OS notifications are kept.
 */
package com.veltanix.manager.features.essential_settings

import androidx.compose.ui.window.TrayState
import androidx.lifecycle.ViewModelStore
import com.veltanix.manager.features.essential_monitoring.SimKoinRule
import com.veltanix.manager.features.essential_settings.redux.EssentialSettingsAction
import com.veltanix.manager.features.essential_settings.redux.EssentialSettingsSideEffect
import com.veltanix.manager.features.essential_settings.redux.EssentialSettingsState
import com.veltanix.manager.features.essential_settings.redux.EssentialSettingsViewModel
import com.veltanix.manager.features.os_notifications.NotificationManager
import com.veltanix.sdk.product.essential.parsers.RemoteSettings
import com.veltanix.sdk.product.essential.sim.SimState
import com.veltanix.sdk.product.essential.sim.SimulatedReceiver
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.first

class SettingsScreenModel(private val sim: SimKoinRule) : AutoCloseable {
    val vm = sim.koin.get<EssentialSettingsViewModel>()
    private val store = ViewModelStore().apply { put("settings", vm) }
    private val scope = CoroutineScope(Dispatchers.Default)
    val effects = CopyOnWriteArrayList<EssentialSettingsSideEffect>()
    val notifications = CopyOnWriteArrayList<String>()

    init {
        scope.launch(start = CoroutineStart.UNDISPATCHED) { vm.effects.collect(effects::add) }
        val tray = TrayState().also { sim.koin.get<NotificationManager>().trayState = it }
        scope.launch(start = CoroutineStart.UNDISPATCHED) { tray.notificationFlow.collect { notifications += it.message } }
    }

    /** Dispatches as the screen does, on the UI thread. */
    suspend fun send(action: EssentialSettingsAction) = withContext(Dispatchers.Main) { vm.dispatch(action) }

    suspend fun await(check: (EssentialSettingsState) -> Boolean): EssentialSettingsState =
        withTimeout(20.seconds) { vm.state.first(check) }

    suspend fun awaitEffect(effect: EssentialSettingsSideEffect) = until { effect in effects }

    /** Plugs the receiver in after [setup] (remote shutdown 25 min) and waits for the screen to load its settings. */
    suspend fun connect(setup: SimState.() -> Unit = {}) {
        device { live = live.copy(settingsA = RemoteSettings(live.settingsA.colors, 1_500_000)); saved = live; setup() }
        SimulatedReceiver.plug(true)
        await { it.shutdownTimeMs == 1_500_000 && it.receiver?.isConnected == true }
    }

    override fun close() {
        scope.cancel()
        store.clear()
    }
}

fun <T> device(change: SimState.() -> T): T = synchronized(SimulatedReceiver) { SimulatedReceiver.state.change() }

suspend fun until(check: () -> Boolean) = withTimeout(20.seconds) { while (!check()) delay(20) }
