/*
 * Checks the Essential monitoring runner and the receiver's polled requests against the simulated
 * receiver that SimKoinRule sets up. The runner is resolved from Koin under the PhaseEssential
 * name. product() waits for the selected entry and turns it into the product the runner starts on.
 * SourceOutput.await suspends until one published sample map carries a given field, optionally
 * with an exact value. The three tests cover which fields each source may publish, how polls
 * behave during a transient disconnect, and the per-deck data of each request.
 */
package com.veltanix.manager.features.essential_monitoring

import com.veltanix.manager.features.phase_monitoring.UsbBusySignal
import com.veltanix.manager.features.phase_monitoring.catalog.MonitoringSourceProvider
import com.veltanix.manager.features.phase_monitoring.engine.MonitoringRunContext
import com.veltanix.manager.features.phase_monitoring.engine.MonitoringSourceRunner
import com.veltanix.manager.features.phase_monitoring.engine.SourceOutput
import com.veltanix.manager.features.phase_selection.PhaseSelectionService
import com.veltanix.manager.product.phaseessential.PhaseEssential
import com.veltanix.sdk.product.essential.DeckId
import com.veltanix.sdk.product.essential.EssentialReceiver
import com.veltanix.sdk.product.essential.parsers.BatteryInfo
import com.veltanix.sdk.product.essential.parsers.BatteryState
import com.veltanix.sdk.product.essential.sim.SimulatedReceiver
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.koin.core.qualifier.named

class EssentialMonitoringRunnerTest {
    @get:Rule
    val sim = SimKoinRule()

    /**
     * This is a getter, so each use resolves the runner again from the rule's current Koin.
     */
    private val runner get() = sim.koin.get<MonitoringSourceRunner>(named(PhaseEssential.name))

    /**
     * Waits up to 10 s for a selected entry; the !! fails the test if the runner cannot make a
     * product from it.
     */
    private suspend fun product() = runner.productOf(
        withTimeout(10.seconds) { sim.koin.get<PhaseSelectionService>().selectedEntry.filterNotNull().first() },
    )!!

    /**
     * A null value accepts any value of the field; otherwise the sample's Double must equal it
     * exactly.
     */
    private suspend fun SourceOutput.await(id: String, value: Double? = null) =
        withTimeout(10.seconds) { samples.first { it[id] != null && (value == null || it[id]!!.value == value) } }

    @Test
    fun eachSourceRunsOnTheReceiverAndPublishesOnlyItsDeclaredFields() = runBlocking {
        val provider = sim.koin.getAll<MonitoringSourceProvider>().single { it.family == PhaseEssential }
        // One field per source shows that a first real sample has arrived. The keys are compared
        // as a list, so their order must match the order of provider.sources.
        val expected = mapOf(
            "essential.motion" to "essential.motion.B.fresh",
            "essential.radio" to "essential.radio.A.found",
            "essential.battery" to "essential.battery.B.level",
            "essential.stats" to "essential.stats.B.link1Timeout",
            "essential.hid" to "essential.hid.transport.interval",
        )
        assertEquals(expected.keys.toList(), provider.sources.map { it.id })
        val product = product()
        for (source in provider.sources) {
            val out = SourceOutput(source.id)
            val run = runner.start(out, product, MonitoringRunContext(this))!!
            // The keys are taken from the same sample map that first held the expected field.
            val published = out.await(expected.getValue(source.id)).keys
            run.stop()
            // Battery and stats leave the engine's poll health fields out of their catalog on purpose.
            val data = published.filterNot { it.startsWith("${source.id}.poll.") }
            // The set difference leaves every published field the catalog does not declare, so an
            // empty list means the data fields are a subset of the declared ones.
            assertEquals(emptyList<String>(), data - source.fields.map { it.id }.toSet())
        }
    }

    @Test
    fun pollsAreHeldWhileTheReceiverSettlesATransientDisconnect() = runBlocking {
        // Waits for the receiver to connect before the USB write is held.
        sim.receiver()
        val busy = sim.koin.get<UsbBusySignal>(named(PhaseEssential.name))
        val held = CompletableDeferred<Unit>()
        // The write block stays suspended on held, and the test then waits for the service to
        // report a transient disconnect in progress.
        launch { sim.usb.withDeviceWrite { held.await() } }
        withTimeout(10.seconds) { sim.usb.receiverTransientDisconnectInProgress().first { it } }
        val out = SourceOutput("essential.radio")
        // busy::isUsbBusy lets the run ask whether USB is busy before each poll.
        val run = runner.start(out, product(), MonitoringRunContext(this, busy::isUsbBusy))!!
        val first = out.await("essential.radio.poll.busy", 1.0).getValue("essential.radio.poll.busy").t
        // A busy sample stamped more than 400 after the first shows that the poll keeps publishing
        // busy rather than stopping.
        withTimeout(10.seconds) { out.samples.first { it.getValue("essential.radio.poll.busy").t > first + 400 } }
        // While the write is held, the busy flag is the only field published.
        assertEquals(setOf("essential.radio.poll.busy"), out.samples.value.keys)
        held.complete(Unit)
        out.await("essential.radio.A.found", 1.0)
        // Once the hold ends, radio data arrives and the busy flag drops to 0.
        assertEquals(0.0, out.samples.value.getValue("essential.radio.poll.busy").value, 0.0)
        run.stop()
    }

    @Test
    fun polledRequestsReadEachDeckFromItsOwnPlace() = runBlocking {
        // The simulated state is changed under the SimulatedReceiver monitor: deck B's remote is
        // docked and its first stat is set to 7.
        synchronized(SimulatedReceiver) {
            SimulatedReceiver.state.remote(DeckId.B).docked = true
            SimulatedReceiver.state.remote(DeckId.B).stats[0] = 7
        }
        val receiver = product() as EssentialReceiver
        assertEquals(BatteryInfo(82, BatteryState.IN_USE, 76, BatteryState.CHARGING), receiver.batteryRequest().await().getOrThrow())
        val (radioA, radioB) = receiver.radioRequest().await().getOrThrow()
        assertTrue(radioA.found && radioA.rssi in -52..-47 && radioA.performance in 90..97)
        assertFalse(radioB.found)
        val (motionA, motionB) = receiver.motionRequest().await().getOrThrow()
        assertTrue(motionA.time > 0 && motionA.speed != 0.0)
        assertEquals(0L, motionB.time)
        val (statsA, statsB) = receiver.statsRequest().await().getOrThrow()
        // Deck A keeps the simulator's 42 sessions, while deck B's 7 comes from the stat set
        // above.
        assertEquals(42L to 7L, statsA.nbSessions to statsB.nbSessions)
        assertEquals(700L, statsB.radio.counters.second.timeout)
    }
}
