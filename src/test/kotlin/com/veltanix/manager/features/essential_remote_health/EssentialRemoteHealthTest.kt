/*
 * Checks how the connected receiver is reported to analytics and how debug-log counters are kept
 * in the rule's data folder. report() asks AnalyticsManager to report the connected PhaseEssential
 * devices. The events checked are the analytics lines SimKoinRule captures from standard output.
 * The second test uses DebugLogCounterStore directly over a file to check how many keys it keeps
 * and how it reads a partial file.
 */
package com.veltanix.manager.features.essential_remote_health

import com.veltanix.manager.features.analytics.AnalyticsManager
import com.veltanix.manager.features.analytics.reportConnectedDevices
import com.veltanix.manager.features.essential_actions.DebugLogCounters
import com.veltanix.manager.features.essential_monitoring.SimKoinRule
import com.veltanix.manager.product.phaseessential.PhaseEssential
import java.nio.file.Files
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class EssentialRemoteHealthTest {
    @get:Rule
    val sim = SimKoinRule("remotes=docked")

    /**
     * Each sim.koin.get() argument is resolved by its parameter type.
     */
    private fun report() = sim.koin.get<AnalyticsManager>().reportConnectedDevices(sim.koin, sim.koin.get(), listOf(PhaseEssential), sim.koin.get())

    /**
     * Waits for two remote-stats events, which is where each run's debug-log events are counted.
     */
    private suspend fun awaitRemoteStats() =
        withTimeout(10.seconds) { while (sim.events.count { it.startsWith("phase_ess_remote_stats") } < 2) delay(20) }

    @Test
    fun connectedReceiverIsReportedAndItsLogCountersAreKeptBetweenRuns() = runBlocking {
        report()
        sim.awaitEvent("device_connected {product_type=phase_ess, unit_serial_number=VXR2400123}")
        sim.awaitEvent("remotes=[DetectedRemote(serialNumber=VXA2400451, connection=DOCKED), DetectedRemote(serialNumber=VXB2400452")
        sim.awaitEvent("readings=[RemoteBatteryReading(serialNumber=VXA2400451, unitSerialNumber=VXR2400123, connectionType=DOCKED")
        sim.awaitEvent("DiagnosablePart(serial=VXB2400452, unitSerial=VXR2400123)")
        // The version read from the receiver, beside its radio's, is not the USB descriptor's.
        sim.awaitEvent("extra={radio_firmware_version=5.5}, fromUsbDescriptor=false)")
        awaitRemoteStats()
        // Two receiver debug-log events are sent, and the counters are written to the data folder
        // under the receiver serial and "stm".
        assertEquals(2, sim.events.count { it.startsWith("phase_ess_receiver_debug_logs") })
        val file = sim.dataDir.resolve("essential-debug-log-counters.json")
        assertTrue(Files.readString(file).contains("\"VXR2400123/stm\":[1,1]"))

        // The next run reads on from the kept counters: the receiver's logs hold nothing new.
        sim.stop()
        sim.events.clear()
        // The rule keeps the same data folder across stop and start, so the new program reads the
        // kept counters and sends no debug-log event.
        sim.start()
        report()
        awaitRemoteStats()
        assertEquals(0, sim.events.count { it.startsWith("phase_ess_receiver_debug_logs") })
    }

    @Test
    fun counterStoreKeepsThe256LastWrittenKeysInItsFile() {
        val file = DebugLogCounterFileJvm(sim.dataDir.resolve("counters.json"))
        val store = DebugLogCounterStore(file)
        (0 until 256).forEach { store.record("k$it", DebugLogCounters(it.toLong(), 1)) }
        store.record("k0", DebugLogCounters(9, 9))
        store.record("k256", DebugLogCounters(256, 1))
        val reloaded = DebugLogCounterStore(DebugLogCounterFileJvm(sim.dataDir.resolve("counters.json")))
        assertNull(reloaded.lastSeen("k1"))
        assertEquals(DebugLogCounters(9, 9), reloaded.lastSeen("k0"))
        assertEquals(DebugLogCounters(256, 1), reloaded.lastSeen("k256"))
        // In a hand-written file, "a" has two numbers and is read, while "b" has one and is
        // skipped.
        file.write("""{"a":[1,2],"b":[3]}""")
        val partial = DebugLogCounterStore(file)
        assertEquals(DebugLogCounters(1, 2) to null, partial.lastSeen("a") to partial.lastSeen("b"))
    }
}
