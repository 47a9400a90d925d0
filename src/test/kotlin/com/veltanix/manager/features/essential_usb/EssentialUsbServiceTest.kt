package com.veltanix.manager.features.essential_usb

import com.veltanix.manager.features.essential_actions.exitBootloader
import com.veltanix.sdk.product.essential.DeckId
import com.veltanix.sdk.product.essential.parsers.Color
import com.veltanix.sdk.product.essential.parsers.PhaseVersion
import com.veltanix.sdk.product.essential.parsers.UserStorage
import com.veltanix.sdk.product.essential.sim.SimState
import com.veltanix.sdk.product.essential.sim.SimulatedReceiver
import kotlin.time.TimeSource
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test

class EssentialUsbServiceTest {
    private var app: SimulatedReceiverApp? = null

    private fun start(flags: String = "", setup: SimState.() -> Unit = {}) = SimulatedReceiverApp(flags, setup).also { app = it }

    @After
    fun stop() {
        app?.close()
    }

    private fun EssentialReceiverState?.b1() = this?.run {
        listOf(serialNumber, name, version, isVersionFromUsbDescriptor, nrfVersion, isInDfu, isNrfInBootloader, backLedColor, isConnected, hasUsbReadError)
    }

    private fun EssentialRemoteState?.b2() = this?.run {
        listOf(serialNumber, deck, position, batteryLevel, isCharging, isDocked, isPaired, isDetectedByReceiver, ledColors)
    }

    private fun leds(r: Int, g: Int, b: Int) = List(4) { Color(r, g, b).toComposeColor() }

    private fun sim(change: () -> Unit) = synchronized(SimulatedReceiver) { change() }

    /** B1: serial, name, STM and NRF versions, DFU flags and back LED as read from the receiver. */
    @Test
    fun receiverStateIsReadFromTheSelectedReceiver() = runBlocking<Unit> {
        val service = start {
            nrfVersion = PhaseVersion(5, 7)
            userStorage = UserStorage("Booth", 0)
            live = live.copy(usbLed = Color(10, 20, 30))
        }.service
        service.receiverState().awaitView(
            listOf("VXR2400123", "Booth", "5.5", false, "5.7", false, false, leds(10, 20, 30)[0], true, false),
        ) { it.b1() }
    }

    /** B1: a receiver in bootloader mode is flagged in DFU, and leaves it once exitBootloader runs. */
    @Test
    fun bootloaderReceiverIsFlaggedInDfuUntilItExits() = runBlocking<Unit> {
        val service = start("bootloader").service
        service.receiverState().awaitView(true) { it?.isInDfu }
        service.receiverState().value!!.executor.exitBootloader(2).getOrThrow()
        service.receiverState().awaitView(listOf("VXR2400123", false)) { listOf(it?.serialNumber, it?.isInDfu) }
    }

    /** B2: both decks polled; a remote put in its dock shows docked and charging at the next passes. */
    @Test
    fun bothDecksArePolledAndFollowTheRemotes() = runBlocking<Unit> {
        val app = start()
        val states = app.service.remoteStates()
        val blue = leds(0, 120, 255)
        val orange = leds(255, 60, 0)
        states.awaitView(
            listOf(
                listOf("VXA2400451", DeckId.A, EssentialRemotePosition.LEFT, 0.82f, false, false, true, true, blue),
                listOf("VXB2400452", DeckId.B, EssentialRemotePosition.RIGHT, 0.76f, false, false, true, true, orange),
            ),
        ) { listOf(it.left.b2(), it.right.b2()) }
        sim { SimulatedReceiver.state.remote(DeckId.A).docked = true }
        states.awaitView(listOf("VXA2400451", DeckId.A, EssentialRemotePosition.LEFT, 0.82f, true, true, true, true, blue)) { it.left.b2() }
        // A colour requested from the customize screen shows at once, before any device write.
        app.service.onRemoteLedColors(app.receiver(), DeckId.B, List(4) { Color(9, 9, 9) }, EssentialLedWriteStage.REQUESTED)
        states.awaitView(leds(9, 9, 9)) { it.right?.ledColors }
    }

    /** A remote that stops answering is bridged as a grace state for about six seconds, then shown as lost. */
    @Test
    fun missingRemoteIsBridgedForTheGracePeriodOnly() = runBlocking<Unit> {
        val states = start().service.remoteStates()
        states.awaitView(true) { it.right?.isDetectedByReceiver }
        sim { SimulatedReceiver.state.remote(DeckId.B).present = false }
        val gone = TimeSource.Monotonic.markNow()
        states.awaitView(listOf(true, "VXB2400452")) { listOf(it.right?.isMissingRemoteGrace, it.right?.serialNumber) }
        states.awaitView(listOf(false, false)) { listOf(it.right?.isMissingRemoteGrace, it.right?.isDetectedByReceiver) }
        assertTrue("grace ended after ${gone.elapsedNow()}", gone.elapsedNow().inWholeMilliseconds >= 5_500)
    }
}
