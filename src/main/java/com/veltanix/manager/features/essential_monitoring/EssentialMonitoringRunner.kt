/*
 * Maps each catalog source id to a running monitoring job for an Essential receiver. start picks a
 * branch by source id. HID goes to the generic opaque-report stream. The four polled sources call
 * poll with a request lambda on the receiver and a callback that publishes the reply. Each
 * callback stamps its values at the midpoint of t0 and t1 and writes under ids from
 * EssentialMonitoringFields, which must match the fields EssentialMonitoringSources declares.
 */
package com.veltanix.manager.features.essential_monitoring

import com.veltanix.manager.features.phase_monitoring.engine.MonitoringRun
import com.veltanix.manager.features.phase_monitoring.engine.MonitoringRunContext
import com.veltanix.manager.features.phase_monitoring.engine.MonitoringSourceRunner
import com.veltanix.manager.features.phase_monitoring.engine.OpaqueReportDecoder
import com.veltanix.manager.features.phase_monitoring.engine.SourceOutput
import com.veltanix.manager.features.phase_monitoring.engine.poll
import com.veltanix.manager.features.phase_monitoring.engine.streamHid
import com.veltanix.manager.features.phase_selection.PhaseSelectionService
import com.veltanix.manager.product.ProductFamily
import com.veltanix.sdk.product.UsbProductImpl
import com.veltanix.sdk.product.essential.EssentialReceiver
import com.veltanix.sdk.product.essential.parsers.BatteryInfo
import com.veltanix.sdk.product.essential.parsers.RemoteRadioData
import com.veltanix.sdk.product.essential.parsers.RemoteStats

/** Runs Essential motion, radio, battery, stats, and HID into the shared monitoring engine. */
class EssentialMonitoringRunner(
    override val family: ProductFamily,
) : MonitoringSourceRunner {
    /**
     * Yields null for entries whose underlying product is not an EssentialReceiver.
     */
    override fun productOf(entry: PhaseSelectionService.Entry): UsbProductImpl? =
        entry.underlyingProduct as? EssentialReceiver

    override fun start(
        output: SourceOutput,
        product: UsbProductImpl,
        context: MonitoringRunContext,
    ): MonitoringRun? {
        // This check comes before the receiver cast, so HID streaming works for any product passed
        // in, not only an EssentialReceiver.
        if (output.sourceId == "essential.hid") {
            return streamHid(context, output, product, OpaqueReportDecoder(output.sourceId))
        }
        // Every other source needs an EssentialReceiver, and start returns null without one. The
        // else branch also returns null for unknown source ids.
        val receiver = product as? EssentialReceiver ?: return null
        return when (output.sourceId) {
            "essential.motion" -> {
                // Each started run gets a fresh publisher, so its per-deck previous device time
                // starts at -1 every time.
                val motion = EssentialMotionPublisher()
                // Midpoint example: t0 = 1000 and t1 = 1040 give a sample time of 1020.
                poll(
                    context, output, dueMs = 50L, staleMs = 1000L,
                    request = { receiver.motionRequest() },
                ) { session, t0, t1, decks ->
                    motion.publish(session, (t0 + t1) / 2, decks)
                }
            }
            "essential.radio" ->
                poll(
                    context, output, dueMs = 250L, staleMs = 1000L,
                    request = { receiver.radioRequest() },
                ) { session, t0, t1, decks ->
                    val t = (t0 + t1) / 2
                    // Deck labels are fixed here, with first as A and second as B, matching DECKS
                    // order. found becomes 1.0 or 0.0 so it plots as a flag.
                    listOf("A" to decks.first, "B" to decks.second).forEach { (deck, data) ->
                        session.publish(EssentialMonitoringFields.essentialRadio(deck, "rssi"), t, data.rssi.toDouble())
                        session.publish(EssentialMonitoringFields.essentialRadio(deck, "performance"), t, data.performance.toDouble())
                        session.publish(EssentialMonitoringFields.essentialRadio(deck, "found"), t, if (data.found) 1.0 else 0.0)
                    }
                }
            "essential.battery" ->
                poll(
                    context, output, dueMs = 1000L, staleMs = 1000L,
                    request = { receiver.batteryRequest() },
                ) { session, t0, t1, battery ->
                    val t = (t0 + t1) / 2
                    session.publish(EssentialMonitoringFields.essentialBattery("A", "level"), t, battery.levelA.toDouble())
                    session.publish(EssentialMonitoringFields.essentialBattery("B", "level"), t, battery.levelB.toDouble())
                    // State is published as the enum ordinal, so reordering the enum's constants
                    // changes the recorded codes.
                    session.publish(EssentialMonitoringFields.essentialBattery("A", "state"), t, battery.stateA.ordinal.toDouble())
                    session.publish(EssentialMonitoringFields.essentialBattery("B", "state"), t, battery.stateB.ordinal.toDouble())
                }
            "essential.stats" ->
                poll(
                    context, output, dueMs = 5000L, staleMs = 2500L,
                    request = { receiver.statsRequest() },
                ) { session, t0, t1, stats ->
                    val t = (t0 + t1) / 2
                    // Both decks' stats go through publishEssentialStats with the same timestamp.
                    publishEssentialStats(session, t, "A", stats.first)
                    publishEssentialStats(session, t, "B", stats.second)
                }
            else -> null
        }
    }
}
