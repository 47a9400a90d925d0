/*
 * Starts the whole program over the simulated receiver with SimulatedReceiverApp and takes its
 * services from the global Koin context. It checks two developer-panel settings. A fake update
 * availability makes the update view model offer the release the receiver already runs. A fake
 * calibration outcome and failure type replace the result of a real calibration run.
 */
package com.veltanix.manager.features.essential_dev

import com.veltanix.manager.features.essential_calibration.CalibrationResult
import com.veltanix.manager.features.essential_calibration.EssentialCalibrationService
import com.veltanix.manager.features.essential_calibration.EssentialDeckCalibration.Calibrated
import com.veltanix.manager.features.essential_calibration.EssentialDeckCalibration.Failed
import com.veltanix.manager.features.essential_calibration.EssentialDeckFailure
import com.veltanix.manager.features.essential_dev.EssentialDevSettings.FakeEssentialCalibrationFailureType
import com.veltanix.manager.features.essential_dev.EssentialDevSettings.FakeEssentialCalibrationOutcome
import com.veltanix.manager.features.essential_update.redux.EssentialUpdateState.UpdateStatus
import com.veltanix.manager.features.essential_update.redux.EssentialUpdateViewModel
import com.veltanix.manager.features.essential_usb.SimulatedReceiverApp
import com.veltanix.sdk.product.essential.DeckId.A
import com.veltanix.sdk.product.essential.DeckId.B
import com.veltanix.sdk.product.essential.parsers.PhaseVersion
import com.veltanix.sdk.product.essential.sim.SimulatedReceiver
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.koin.core.context.GlobalContext

class EssentialDevPanelTest {
    /**
     * The app is kept in a field so stop() can close it even after a failed assertion.
     */
    private var app: SimulatedReceiverApp? = null

    @After
    fun stop() {
        app?.close()
    }

    /** I11: the panel's "Has update ?" offers an update to a receiver already on the latest release; its calibration outcome replaces the run. */
    @Test
    fun fakeUpdateAvailabilityAndCalibrationOutcomeReachTheirServices() = runBlocking {
        // The receiver, its radio chip and every remote are put on 6.0 before plugging, so no real
        // update exists to offer.
        val app = SimulatedReceiverApp {
            val latest = PhaseVersion(6, 0)
            stmVersion = latest
            nrfVersion = latest
            remotes.forEach { it.version = latest }
            SimulatedReceiver.plug(true)
        }.also { app = it }
        val koin = GlobalContext.get()
        val settings = koin.get<EssentialDevSettings>()
        val updates = koin.get<EssentialUpdateViewModel>().state
        // Waits until the receiver's version is read, then checks that there is no target version
        // and the status is Idle.
        withTimeout(15.seconds) { updates.first { it.receiver?.currentVersion?.version == "6.0" } }
        assertEquals(null to UpdateStatus.Idle, updates.value.receiver?.targetVersion to updates.value.status)
        settings.updateFakeEssentialUpdateAvailability { it.copy(isAvailable = true) }
        // With the fake flag on, the status becomes UpdateAvailable for "6.0", the version already
        // installed.
        withTimeout(10.seconds) { updates.first { it.status == UpdateStatus.UpdateAvailable("6.0", false) } }

        val calibration = koin.get<EssentialCalibrationService>()
        // Calibrates both decks with a progress callback that does nothing.
        suspend fun calibrate() = calibration.runCalibration(app.receiver(), true, setOf(A, B)) {}
        settings.setFakeEssentialCalibrationOutcome(FakeEssentialCalibrationOutcome.DeckASuccessDeckBFailure)
        settings.setFakeEssentialCalibrationFailureType(FakeEssentialCalibrationFailureType.TooFast)
        // DeckASuccessDeckBFailure with TooFast gives deck A Calibrated and deck B
        // Failed(TOO_FAST), judged with the code "too_fast".
        assertEquals(CalibrationResult.Judged(mapOf(A to Calibrated(), B to Failed(EssentialDeckFailure.TOO_FAST)), "too_fast"), calibrate())
        settings.setFakeEssentialCalibrationFailureType(FakeEssentialCalibrationFailureType.Timeout)
        // With the Timeout failure type, the result is no longer a per-deck judgement but a
        // Failure whose errorCode is "timeout".
        assertEquals("timeout", (calibrate() as CalibrationResult.Failure).errorCode)
    }
}
