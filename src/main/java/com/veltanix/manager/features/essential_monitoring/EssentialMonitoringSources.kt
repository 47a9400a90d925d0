/*
 * Declares the Essential catalog: five sources, each with an id, title, family, sampling note and
 * the fields it can plot. Field ids come from EssentialMonitoringFields, so they line up with the
 * ids EssentialMonitoringRunner and EssentialMotionPublisher publish. Any rename must be made on
 * both sides. Motion and radio append the shared poll health fields for their polling, while
 * battery and stats do not.
 */
package com.veltanix.manager.features.essential_monitoring

import com.veltanix.manager.features.phase_monitoring.catalog.MonitoringFields
import com.veltanix.manager.features.phase_monitoring.catalog.MonitoringSourceProvider
import com.veltanix.manager.features.phase_monitoring.model.FieldKind
import com.veltanix.manager.features.phase_monitoring.model.MonitoringFamily
import com.veltanix.manager.features.phase_monitoring.model.MonitoringField
import com.veltanix.manager.features.phase_monitoring.model.MonitoringSourceInfo
import com.veltanix.manager.product.ProductFamily
import kotlinx.collections.immutable.toImmutableList

class EssentialMonitoringSources(
    override val family: ProductFamily,
) : MonitoringSourceProvider {
    override val monitoringFamily: MonitoringFamily
        get() = EssentialMonitoringFamily

    /**
     * This is lazy because the source vals are declared below it. A plain initializer would run
     * first, in declaration order, and read them before they are assigned, getting nulls.
     */
    override val sources: List<MonitoringSourceInfo> by lazy {
        listOf(essentialMotion, essentialRadio, essentialBattery, essentialStats, essentialHid)
    }

    /** Graphs of earlier versions (one per source, and transport); the sources themselves stay live. */
    override val retiredGraphIds =
        setOf(
            "essential.radio",
            "essential.battery",
            "essential.stats",
            "essential.transport",
        )

    /**
     * Two decks times six fields gives twelve motion fields, followed by the poll health fields.
     * For example, id essential.motion.B.speed is labeled "Deck B speed" in group "Motion deck B".
     */
    private val essentialMotion =
        MonitoringSourceInfo(
            "essential.motion",
            "Remote motion",
            EssentialMonitoringFamily,
            "polled over USB every 50 ms",
            buildList {
                EssentialMonitoringFields.DECKS.forEach { deck ->
                    val group = "Motion deck $deck"
                    add(motionField(deck, group, "angle", "angle", "raw", FieldKind.Gauge))
                    add(motionField(deck, group, "speed", "speed", "raw", FieldKind.Gauge))
                    add(motionField(deck, group, "acceleration", "acceleration", "raw", FieldKind.Gauge))
                    add(motionField(deck, group, "deviceTime", "device time", "raw", FieldKind.Gauge))
                    // deviceTimeDelta and fresh are published only from a deck's second sample on,
                    // as EssentialMotionPublisher shows.
                    add(motionField(deck, group, "deviceTimeDelta", "device time delta", "raw", FieldKind.Duration))
                    add(motionField(deck, group, "fresh", "fresh sample", "", FieldKind.Flag))
                }
                addAll(
                    MonitoringFields.pollHealthFields(
                        "essential.motion",
                        "Motion polling",
                    ),
                )
            }.toImmutableList(),
        )

    /**
     * Builds one motion field, with its id from essentialMotion and its label prefixed by the deck
     * name.
     */
    private fun motionField(
        deck: String,
        group: String,
        field: String,
        label: String,
        unit: String,
        kind: FieldKind,
    ) = MonitoringField(
        EssentialMonitoringFields.essentialMotion(deck, field),
        "Deck $deck $label",
        unit,
        kind,
        group,
    )

    private val essentialRadio =
        MonitoringSourceInfo(
            "essential.radio",
            "Remote radio",
            EssentialMonitoringFamily,
            "polled over USB",
            buildList {
                EssentialMonitoringFields.DECKS.forEach { deck ->
                    val group = "Radio deck $deck"
                    add(MonitoringField(EssentialMonitoringFields.essentialRadio(deck, "rssi"), "Deck $deck RSSI", "raw", FieldKind.Gauge, group))
                    add(MonitoringField(EssentialMonitoringFields.essentialRadio(deck, "performance"), "Deck $deck radio performance", "raw", FieldKind.Gauge, group))
                    // found is a Flag with no unit, and the runner publishes it as 1.0 or 0.0.
                    add(MonitoringField(EssentialMonitoringFields.essentialRadio(deck, "found"), "Deck $deck found", "", FieldKind.Flag, group))
                }
                addAll(
                    MonitoringFields.pollHealthFields(
                        "essential.radio",
                        "Radio polling",
                    ),
                )
            }.toImmutableList(),
        )

    private val essentialBattery =
        MonitoringSourceInfo(
            "essential.battery",
            "Remote battery",
            EssentialMonitoringFamily,
            "polled over USB",
            buildList {
                EssentialMonitoringFields.DECKS.forEach { deck ->
                    add(MonitoringField(EssentialMonitoringFields.essentialBattery(deck, "level"), "Deck $deck battery", "%", FieldKind.Gauge, "Battery"))
                    // state holds the enum ordinal the runner publishes, hence the unit code
                    // rather than a percentage.
                    add(MonitoringField(EssentialMonitoringFields.essentialBattery(deck, "state"), "Deck $deck battery state", "code", FieldKind.Gauge, "Battery"))
                }
            }.toImmutableList(),
        )

    private val essentialStats =
        MonitoringSourceInfo(
            "essential.stats",
            "Remote stats",
            EssentialMonitoringFamily,
            "polled over USB every 5 s",
            buildList {
                // Each deck gets one Counter field per name in ESSENTIAL_STATS_COUNTERS, 25 of
                // them, plus a totalAngle gauge. That makes 26 fields per deck and 52 in total.
                EssentialMonitoringFields.DECKS.forEach { deck ->
                    val group = "Remote stats deck $deck"
                    EssentialMonitoringFields.ESSENTIAL_STATS_COUNTERS.forEach {
                        // The label uses the counter name as written, for example "Deck A
                        // crashSam".
                        add(MonitoringField(EssentialMonitoringFields.essentialStats(deck, it), "Deck $deck $it", "count", FieldKind.Counter, group))
                    }
                    add(MonitoringField(EssentialMonitoringFields.essentialStats(deck, "totalAngle"), "Deck $deck total angle", "raw", FieldKind.Gauge, group))
                }
            }.toImmutableList(),
        )

    /**
     * This id must equal the "essential.hid" id that EssentialMonitoringRunner checks to route to
     * HID streaming instead of polling.
     */
    private val essentialHid =
        MonitoringSourceInfo(
            "essential.hid",
            "HID reports (layout unknown)",
            EssentialMonitoringFamily,
            "every report",
            (
                MonitoringFields.hidTransportFields("essential.hid") +
                    MonitoringFields.opaqueReportFields("essential.hid")
            ).toImmutableList(),
            supportsInterfaceFilter = true,
            endpointCount = 64,
        )
}
