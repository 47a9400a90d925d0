/*
 * Runs the settings screen model's calibration against the simulated device, configured once as
 * firmware 5 and once as firmware 6, with remote B settling. It checks the calibration state, the
 * logged error event, whether live settings were saved and that no success effect was emitted.
 */
package com.veltanix.manager.features.essential_calibration

import com.veltanix.manager.features.essential_calibration.EssentialDeckCalibration.Calibrated
import com.veltanix.manager.features.essential_monitoring.SimKoinRule
import com.veltanix.manager.features.essential_settings.EssentialCalibrationAvailability.READY
import com.veltanix.manager.features.essential_settings.EssentialCalibrationAvailability.SETTLING
import com.veltanix.manager.features.essential_settings.SettingsScreenModel
import com.veltanix.manager.features.essential_settings.device
import com.veltanix.manager.features.essential_settings.redux.EssentialCalibrationState.Failed
import com.veltanix.manager.features.essential_settings.redux.EssentialCalibrationState.Finished
import com.veltanix.manager.features.essential_settings.redux.EssentialSettingsAction.ResetCalibration
import com.veltanix.manager.features.essential_settings.redux.EssentialSettingsAction.StartCalibration
import com.veltanix.manager.features.essential_settings.redux.EssentialSettingsSideEffect.ShowSuccess
import com.veltanix.manager.product.phaseessential.resources.PhaseEssentialRes
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_remote_settling_tooltip
import com.veltanix.sdk.product.essential.DeckId.A
import com.veltanix.sdk.product.essential.DeckId.B
import com.veltanix.sdk.product.essential.parsers.Color
import com.veltanix.sdk.product.essential.parsers.PhaseVersion
import kotlinx.coroutines.*
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test

/** Calibration is judged as one run on firmware 5 and per deck on firmware 6 (remote B still settling). */
class EssentialCalibrationJudgingTest {
    @get:Rule
    val sim = SimKoinRule("none,calibration-fail")

    /**
     * This configures the simulated device in connect. Firmware 6 is set only when asked,
     * calibration is made to fail only for the legacy case, and remote B is marked settling. use
     * closes the model after the body.
     */
    private fun screen(firmware6: Boolean, block: suspend (SettingsScreenModel) -> Unit) = runBlocking {
        SettingsScreenModel(sim).use {
            it.connect {
                if (firmware6) stmVersion = PhaseVersion(6, 0)
                calibrationFail = !firmware6
                remote(B).calibrating = true
                live = live.copy(usbLed = Color(1, 2, 3)) // unsaved until a calibration saves
            }
            // The body starts only once the model sees the left remote detected and the right one
            // calibrating, so StartCalibration always finds B settling.
            it.await { s -> s.leftRemote?.isDetectedByReceiver == true && s.rightRemote?.isCalibrating == true }
            block(it)
        }
    }

    @Test
    fun legacyFirmwareWaitsForTheSettlingRemoteAndSavesNoFailedDeck() = screen(firmware6 = false) { s ->
        s.send(StartCalibration)
        val tooltip = PhaseEssentialRes.string.essential_settings_calibration_remote_settling_tooltip
        // On legacy firmware the whole run is refused with the settling tooltip and no per-deck
        // results.
        assertEquals(Failed(tooltip, emptyList()), s.await { it.calibrationState is Failed }.calibrationState)
        assertEquals("phase_ess_settings_calibration_error {error=remote_settling}", sim.awaitEvent("calibration_error"))
        // Once B stops settling, the test waits for the model to show it detected and idle before
        // trying again.
        device { remote(B).calibrating = false }
        s.await { it.rightRemote?.isCalibrating == false && it.rightRemote?.isDetectedByReceiver == true }
        // The Failed state is reset before the second start.
        s.send(ResetCalibration)
        s.send(StartCalibration)
        val failed = EssentialDeckCalibration.Failed(EssentialDeckFailure.NO_MOVE)
        // Because calibrationFail is set, both decks finish as NO_MOVE.
        assertEquals(mapOf(A to failed, B to failed), (s.await { it.calibrationState is Finished }.calibrationState as Finished).results)
        assertEquals("phase_ess_settings_calibration_error {error=no_move}", sim.awaitEvent("error=no_move"))
        // Nothing was saved, so the usbLed colour set in connect is still only live.
        assertNotEquals(device { live }, device { saved })
        assertTrue(s.effects.none { it is ShowSuccess })
    }

    @Test
    fun f6FirmwareCalibratesAndSavesTheReadyDeckBesideTheSettlingOne() = screen(firmware6 = true) { s ->
        s.send(StartCalibration)
        // On firmware 6 the run goes ahead while B is still settling.
        val done = s.await { it.calibrationState is Finished }.calibrationState
        // The run spun remote B too: A is judged calibrated, B is reported as spun outside the run.
        assertEquals(Finished(mapOf(A to READY, B to SETTLING), mapOf(A to Calibrated()), setOf(B)), done)
        assertEquals(
            "phase_ess_settings_calibration_error {error=settling_remote_spun, settling_remote=spun}",
            sim.awaitEvent("calibration_error"),
        )
        // Saving A's calibration also stores the live usbLed, so saved now equals live.
        assertEquals(device { live }, device { saved })
        // No success effect is emitted, even though A calibrated, because B was reported as spun.
        assertTrue(s.effects.none { it is ShowSuccess })
    }
}
