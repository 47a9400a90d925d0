/*
 * Drives the Essential settings view model through the SettingsScreenModel helper over
 * SimKoinRule("none"). Each test connects a simulated receiver whose registers it may set, sends
 * actions, awaits side effects, and reads the simulated device through device {}. Effects,
 * notifications and analytics events are checked along with the register values that were saved.
 * screen() runs a test inside runBlocking and closes the model afterwards.
 */
package com.veltanix.manager.features.essential_settings

import com.veltanix.manager.features.app_lifecycle.AppLifecycleService
import com.veltanix.manager.features.essential_calibration.EssentialDeckCalibration.Calibrated
import com.veltanix.manager.features.essential_calibration.EssentialDeckProgress
import com.veltanix.manager.features.essential_monitoring.SimKoinRule
import com.veltanix.manager.features.essential_settings.EssentialCalibrationAvailability.READY
import com.veltanix.manager.features.essential_settings.redux.EssentialCalibrationState
import com.veltanix.manager.features.essential_settings.redux.EssentialSettingsAction.*
import com.veltanix.manager.features.essential_settings.redux.EssentialSettingsSideEffect.*
import com.veltanix.manager.features.essential_usb.EssentialRemotePosition
import com.veltanix.manager.product.phaseessential.resources.*
import com.veltanix.manager.ui_components.dialogBox.DialogBoxLoadingType
import com.veltanix.phase_manager.resources.Res
import com.veltanix.phase_manager.resources.notification_renew_pairing_success_message
import com.veltanix.sdk.product.essential.DeckId.A
import com.veltanix.sdk.product.essential.DeckId.B
import com.veltanix.sdk.product.essential.parsers.*
import com.veltanix.sdk.product.essential.sim.SimRegisters
import com.veltanix.sdk.product.essential.sim.SimulatedReceiver
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.first
import org.jetbrains.compose.resources.getString
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test

class EssentialSettingsViewModelTest {
    @get:Rule
    val sim = SimKoinRule("none")

    /**
     * use closes the screen model even when the block throws.
     */
    private fun screen(block: suspend CoroutineScope.(SettingsScreenModel) -> Unit) = runBlocking { SettingsScreenModel(sim).use { block(it) } }

    private val str = PhaseEssentialRes.string

    /** E1: the settings are read from the receiver once it appears; tabs switch and are logged. */
    @Test
    fun settingsLoadWhenTheReceiverAppearsAndTabsSwitch() = screen { s ->
        assertNull(s.vm.state.value.receiver)
        // Signal type 1 with a 2500 Hz, 78 rpm timecode, saved equal to live so nothing starts out
        // unsaved.
        s.connect {
            userStorage = UserStorage(null, 1)
            live = live.copy(timecode = TimecodeRegisters(2500f, VinylSpeed.RPM_78, 0.087f, NoisemapKind.NONE))
            saved = live
        }
        val st = s.vm.state.value
        // That storage reads back as TRAKTOR, both selected and applied, with "2500" as the custom
        // frequency input and 78 rpm.
        assertEquals(
            listOf(EssentialDvsSignal.TRAKTOR, EssentialDvsSignal.TRAKTOR, "2500", VinylSpeed.RPM_78),
            listOf(st.dvsSignal, st.appliedDvsSignal, st.customFrequencyInput, st.vinylSpeed),
        )
        s.send(SetTabIndex(3))
        s.send(TabSelection("status"))
        assertEquals(3, s.vm.state.value.selectedTabIndex)
        assertEquals("phase_ess_tab_settings_navigation {tab=status}", sim.awaitEvent("tab_settings_navigation"))
    }

    /** E1: a receiver that refuses every settings read ends, after the retries, in the load error. */
    @Test
    fun aLoadTheReceiverRefusesEndsInTheLoadError() = runBlocking {
        val watch = launch(Dispatchers.Default) { sim.usb.remoteStates().collect {} } // keeps the polling running
        SimulatedReceiver.plug(true)
        // Waits until the version is read from the receiver rather than from the USB descriptor,
        // so the first reads have succeeded.
        withTimeout(20.seconds) { sim.usb.receiverState().first { it?.isConnected == true && !it.isVersionFromUsbDescriptor } }
        // From now on only the status zone answers; the service sees that at its next receiver read, 10 s on.
        device { stmBootloader = true }
        SettingsScreenModel(sim).use { it.awaitEffect(ShowError(str.essential_settings_error_load)) }
        watch.cancel()
    }

    /** E2: DVS preset, custom frequency, vinyl speed and shutdown time are written, saved and confirmed. */
    @Test
    fun setupChoicesAreWrittenSavedAndConfirmed() = screen { s ->
        s.connect()
        // Choosing the Traktor preset saves a 2500 Hz, 33 rpm timecode with signal type 1.
        s.send(SelectDvsSignal(EssentialDvsSignal.TRAKTOR, 1000f))
        s.awaitEffect(ShowSuccess(str.essential_settings_success_dvs_updated))
        assertEquals(TimecodeRegisters(2500f, VinylSpeed.RPM_33, 0.087f, NoisemapKind.NONE) to 1, device { saved.timecode to userStorage.signalType })
        s.send(SetCustomFrequencyInput("440.5"))
        s.send(ApplyCustomFrequency(440.5f))
        s.awaitEffect(ShowSuccess(str.essential_settings_success_custom_frequency_updated))
        // Applying a custom frequency saves it as the A base frequency and switches the signal
        // type to 7.
        assertEquals(440.5f to 7, device { saved.timecode.baseFrequencyA to userStorage.signalType })
        s.send(SelectVinylSpeed(VinylSpeed.RPM_45))
        s.awaitEffect(ShowSuccess(str.essential_settings_success_remote_speed_updated))
        assertEquals(VinylSpeed.RPM_45, device { saved.timecode.baseVinylSpeed })
        s.send(SetShutdownTimeMs(3_600_000))
        s.awaitEffect(ShowSuccess(str.essential_settings_success_remote_shutdown_updated))
        // A shutdown time is saved to both remotes' settings.
        assertEquals(listOf(3_600_000, 3_600_000), device { listOf(saved.settingsA.shutdownTime, saved.settingsB.shutdownTime) })
        val st = s.vm.state.value
        // After each confirmation nothing is left pending, and the applied signal is CUSTOM.
        assertEquals(
            listOf(EssentialDvsSignal.CUSTOM, 440.5f, VinylSpeed.RPM_45, 3_600_000, null),
            listOf(st.appliedDvsSignal, st.appliedCustomFrequency, st.vinylSpeed, st.shutdownTimeMs, st.pendingDvsSignal),
        )
    }

    /** A custom frequency outside 10..10000 Hz is refused unwritten; quick shutdown changes make one write. */
    @Test
    fun customFrequencyRangeAndShutdownDebounce() = screen { s ->
        s.connect()
        // 9.9 Hz is below 10 and 10 000.5 Hz above 10 000, so neither changes the SERATO signal or
        // leaves one pending; 10 000 itself is accepted.
        for (hz in listOf(9.9f, 10_000.5f)) {
            s.send(ApplyCustomFrequency(hz))
            assertEquals(listOf(EssentialDvsSignal.SERATO, null), s.vm.state.value.let { listOf(it.dvsSignal, it.pendingDvsSignal) })
        }
        s.send(ApplyCustomFrequency(10_000f))
        s.awaitEffect(ShowSuccess(str.essential_settings_success_custom_frequency_updated))
        assertEquals(10_000f, device { saved.timecode.baseFrequencyA })
        // Three shutdown changes are sent in quick succession. The 600 ms wait gives any later
        // write time to show, and only the last value, 600 000, is saved.
        listOf(60_000, 300_000, 600_000).forEach { s.send(SetShutdownTimeMs(it)) }
        val shutdownSaved = ShowSuccess(str.essential_settings_success_remote_shutdown_updated)
        s.awaitEffect(shutdownSaved)
        delay(600)
        assertEquals(600_000, device { saved.settingsB.shutdownTime })
        // Each success effect appears exactly once: one for the custom frequency and one for the
        // three shutdown changes.
        assertEquals(listOf(1, 1), listOf(shutdownSaved, ShowSuccess(str.essential_settings_success_custom_frequency_updated)).map { s.effects.count(it::equals) })
    }

    /** E3: calibration reports progress per deck, judges both remotes, saves and can be closed. */
    @Test
    fun calibrationRunsWithProgressPerDeckAndSaves() = screen { s ->
        s.connect { live = live.copy(usbLed = Color(1, 2, 3)) } // unsaved until the calibration saves
        s.await { it.leftRemote?.isDetectedByReceiver == true && it.rightRemote?.isDetectedByReceiver == true }
        val seen = CopyOnWriteArrayList<Map<*, *>>()
        // Collecting on Dispatchers.Default records every progress map while the test waits for
        // the end.
        val watch = launch(Dispatchers.Default) {
            s.vm.state.collect { (it.calibrationState as? EssentialCalibrationState.InProgress)?.let { p -> seen += p.progress } }
        }
        s.send(StartCalibration)
        val done = s.await { it.calibrationState is EssentialCalibrationState.Finished }.calibrationState
        watch.cancel()
        assertEquals(EssentialCalibrationState.Finished(mapOf(A to READY, B to READY), mapOf(A to Calibrated(), B to Calibrated()), emptySet()), done)
        // Both decks must be seen RUNNING together and STOPPED together.
        for (p in listOf(EssentialDeckProgress.RUNNING, EssentialDeckProgress.STOPPED)) assertTrue(mapOf(A to p, B to p) in seen)
        s.awaitEffect(ShowSuccess(str.essential_settings_calibration_success))
        // The calibration's save also stored the LED change, so saved now equals live.
        assertEquals(device { live }, device { saved })
        s.send(ResetCalibration)
        assertEquals(EssentialCalibrationState.BeforeStarting, s.vm.state.value.calibrationState)
    }

    /** E4: renewing the pairing re-pairs the remotes, confirms it, and notifies while the app is in the background. */
    @Test
    fun renewPairingConfirmsAndNotifiesInTheBackground() = screen { s ->
        s.connect()
        val before = device { remotes.map { it.pairingId } }
        // An unfocused window counts as background, so the success also produces a notification.
        sim.koin.get<AppLifecycleService>().setWindowFocused(false)
        s.send(RequestRenewPairing)
        s.awaitEffect(ShowSuccess(Res.string.notification_renew_pairing_success_message))
        assertTrue(device { remotes.map { it.pairingId } }.zip(before).all { (now, was) -> now != was })
        until { s.notifications.isNotEmpty() }
        assertEquals(listOf(getString(Res.string.notification_renew_pairing_success_message)), s.notifications)
        assertEquals("phase_ess_settings_renew_pairing_triggered {trigger=settings}", sim.awaitEvent("renew_pairing"))
    }

    /** E5: a remote restarts; the receiver is factory reset only once its warning is confirmed. */
    @Test
    fun restartARemoteAndFactoryResetTheReceiverAfterItsWarning() = screen { s ->
        s.connect { userStorage = UserStorage("Booth", 1) }
        val left = EssentialDeviceTarget.Remote(EssentialRemotePosition.LEFT)
        s.send(StartRestart(left))
        s.await { EssentialDeviceOperation.Restart(left) in it.runningDeviceOperations }
        until { device { remote(A).log.entries.any { it.first == 2 } } } // the remote's reset command
        s.await { it.runningDeviceOperations.isEmpty() }
        assertEquals("phase_ess_settings_system_status_restart_device_triggered {device_type=remote_a}", sim.awaitEvent("restart_device_triggered"))
        s.send(RequestFactoryReset(EssentialDeviceTarget.Receiver, "Essential Receiver"))
        until { s.effects.any { it is ShowWarningBeforeResetDeviceDialogBox } }
        // Until the warning is confirmed, the receiver keeps signal type 1.
        assertEquals(1, device { userStorage.signalType })
        val warning = s.effects.filterIsInstance<ShowWarningBeforeResetDeviceDialogBox>().single()
        // The warning's button action is run on Dispatchers.Main.
        withContext(Dispatchers.Main) { warning.stateItem.onPositiveButtonClickAction() }
        until { s.effects.any { it is ShowDeviceOperationProgressDialogBox && it.stateItem.loadingType == DialogBoxLoadingType.Success } }
        // After the reset, the saved registers are the defaults and the storage has no name and
        // signal type 0, with no error effect.
        assertEquals(SimRegisters.DEFAULTS to UserStorage(null, 0), device { saved to userStorage })
        assertTrue(s.effects.none { it is ShowError })
    }
}
