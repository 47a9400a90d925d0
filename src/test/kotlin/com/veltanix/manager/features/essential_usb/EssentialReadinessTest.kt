/*
 * Starts a simulated receiver that is flagged silent and waits until it is connected. A pairing
 * renewal must then fail within ten seconds with DeviceNotRespondingException. After the silent
 * flag is cleared, the same pairing service must report Paired. The app is held in a nullable
 * field, so @After closes it only if it was created.
 */
package com.veltanix.manager.features.essential_usb

import com.veltanix.manager.features.essential_pairing.EssentialPairingOutcome
import com.veltanix.manager.features.essential_pairing.EssentialPairingService
import com.veltanix.manager.features.phase_device_readiness.DeviceNotRespondingException
import com.veltanix.sdk.product.essential.sim.SimulatedReceiver
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.koin.core.context.GlobalContext

class EssentialReadinessTest {
    private var app: SimulatedReceiverApp? = null

    @After
    fun stop() {
        app?.close()
    }

    /** I6: before pairing, a silent receiver fails at once with DeviceNotRespondingException; once it answers, the check passes. */
    @Test
    fun silentReceiverFailsTheReadinessCheckInsteadOfHangingAndAnAnsweringOnePasses() = runBlocking {
        val app = SimulatedReceiverApp("silent").also { app = it }
        // The receiver has to be connected first. Otherwise the failure could come from the
        // missing device instead of from its silence.
        app.service.receiverState().awaitView(true) { it?.isConnected }
        val pairing = GlobalContext.get().get<EssentialPairingService>()
        // The 10-second timeout turns a hang into a failure. The cast throws if the outcome is
        // anything other than Failed.
        val error = (withTimeout(10.seconds) { pairing.renewPairing(false) } as EssentialPairingOutcome.Failed).error
        assertEquals(DeviceNotRespondingException::class to "Phase Essential is not responding", error::class to error.message)
        // The simulated state is changed while holding the SimulatedReceiver monitor.
        synchronized(SimulatedReceiver) { SimulatedReceiver.state.silent = false }
        // Once the receiver answers, the service must no longer report a silent failure.
        assertNull(app.service.silentReceiverFailureOrNull())
        assertEquals(EssentialPairingOutcome.Paired, pairing.renewPairing(false))
    }
}
