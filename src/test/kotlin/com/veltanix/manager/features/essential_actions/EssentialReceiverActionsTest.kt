/*
 * Runs receiver commands against a SimulatedReceiverApp, which is closed after each test. It
 * checks that writes change the device, that only saved registers and the device name outlast a
 * reboot, and that the debug log is read again only when its counters change.
 */
package com.veltanix.manager.features.essential_actions

import com.veltanix.manager.features.essential_usb.SimulatedReceiverApp
import com.veltanix.manager.features.essential_usb.awaitView
import com.veltanix.manager.features.essential_usb.toComposeColor
import com.veltanix.sdk.product.essential.DeckId
import com.veltanix.sdk.product.essential.parsers.Color
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class EssentialReceiverActionsTest {
    private val app = SimulatedReceiverApp()

    @After
    fun stop() = app.close()

    /** B3: writes change the receiver, save keeps them through a reboot, and reads follow. */
    @Test
    fun commandsChangeTheReceiverAndOnlySavedRegistersSurviveAReboot() = runBlocking<Unit> {
        val receiver = app.receiver()
        val red = List(4) { Color(200, 0, 0) }
        val green = List(4) { Color(0, 200, 0) }
        receiver.updateRemoteColor(DeckId.A, red).getOrThrow()
        // This saves after deck A's colour is set but before deck B's, so only red is saved.
        receiver.saveRegisters().getOrThrow()
        receiver.updateRemoteColor(DeckId.B, green).getOrThrow()
        // Before the reboot, reads return the live values, including B's unsaved green.
        assertEquals(red to green, receiver.getRemoteSettings().getOrThrow().let { it.first.colors to it.second.colors })
        receiver.setEssentialDeviceName("Booth left").getOrThrow()
        assertEquals("Booth left", receiver.getEssentialDeviceName().getOrThrow())
        assertEquals(42L, receiver.getRemoteStats(DeckId.A).getOrThrow().nbSessions)

        receiver.rebootDevice(2).getOrThrow()
        val orange = List(4) { Color(255, 60, 0) }
        // After the reboot, A keeps its saved red. B no longer reads green; the device now reports
        // orange for it.
        assertEquals(red to orange, receiver.getRemoteSettings().getOrThrow().let { it.first.colors to it.second.colors })
        // The service's remote state flow must reach the same colours, converted to Compose
        // colours, for the left and right remotes.
        app.service.remoteStates().awaitView(listOf(red, orange).map { c -> c.map { it.toComposeColor() } }) {
            listOf(it.left?.ledColors, it.right?.ledColors)
        }
        // The device name set before the reboot is still read back after it, although
        // saveRegisters ran before the name was set.
        assertEquals("Booth left", receiver.getEssentialDeviceName().getOrThrow())
        // The reboot started a second session in the receiver's log; an unchanged log is not read again.
        val read = receiver.getDebugLog(DebugLogChip.RECEIVER_STM, null).getOrThrow()
        assertEquals(listOf(2L, 1L, 1L), read.log!!.let { listOf(it.sessionId) + it.entries.map { e -> e.type.toLong() } })
        assertNull(receiver.getDebugLog(DebugLogChip.RECEIVER_STM, read.counters).getOrThrow().log)
    }
}
