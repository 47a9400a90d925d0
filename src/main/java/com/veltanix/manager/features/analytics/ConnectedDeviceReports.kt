/*
 * Reports to analytics what a family contributes while one of its devices is the selected one:
 * the inventory, the remotes' battery and radio readings, the diagnosable parts and, once per
 * connection, each part's diagnostics events. Readings, when there are any, are reported at most
 * every 30 s.
 */
package com.veltanix.manager.features.analytics

import com.veltanix.manager.features.phase_selection.PhaseSelectionService
import com.veltanix.manager.product.ProductFamily
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.koin.core.Koin
import org.koin.core.qualifier.named

/**
 * The pause after each readings event. Together with conflate, it limits each readings kind to one
 * event per 30 s.
 */
private val READINGS_INTERVAL = 30.seconds

/**
 * For each of [families], watches [selection] in [scope]: while a device of that family is selected,
 * its AnalyticsInventoryContributor and RemoteHealthSource (Koin `named(family.name)`) are reported.
 */
fun AnalyticsManager.reportConnectedDevices(
    koin: Koin,
    selection: PhaseSelectionService,
    families: List<ProductFamily>,
    scope: CoroutineScope,
) {
    // Contributors are looked up once per family up front. getOrNull lets a family lack either
    // one, and then that part of the report is skipped.
    for (family in families) {
        val inventory = koin.getOrNull<AnalyticsInventoryContributor>(named(family.name))
        val health = koin.getOrNull<RemoteHealthSource>(named(family.name))
        val tag = mapOf("product_type" to family.analyticsName())
        scope.launch {
            // This yields the serial only while the selected device belongs to this family.
            // distinctUntilChanged keeps re-emissions of the same device from restarting the
            // report. collectLatest cancels the previous device's reporting when the selection
            // changes.
            selection.selectedEntry.map { entry -> entry?.serialNumber?.takeIf { entry.productType == family } }
                .distinctUntilChanged()
                .collectLatest { serial ->
                    serial ?: return@collectLatest
                    logEvent("device_connected", tag + ("unit_serial_number" to serial))
                    // coroutineScope ties every child below to this selection, so cancelling it
                    // stops inventory, readings and diagnostics together.
                    coroutineScope {
                        if (inventory != null) launch {
                            // Each emission of either the firmware or keepAlive polls the remotes
                            // again, and unchanged firmware/remotes pairs are dropped.
                            combine(inventory.unitFirmware(), inventory.keepAlive) { unit, _ -> unit to inventory.polledRemotes() }
                                .distinctUntilChanged()
                                .collect { (unit, remotes) -> logEvent("inventory", tag + mapOf("unit" to unit, "remotes" to remotes)) }
                        }
                        // Without a health source, the block still waits here for the inventory
                        // child to finish.
                        health ?: return@coroutineScope
                        launch { reportReadings("remote_battery", tag, health.batteryReadings()) }
                        launch { reportReadings("remote_radio", tag, health.radioReadings()) }
                        // This set is created per connection, so reconnecting the same serial
                        // reads diagnostics again.
                        val read = mutableSetOf<DiagnosablePart>()
                        health.diagnosableParts().distinctUntilChanged().collect { parts ->
                            logEvent("diagnosable_parts", tag + ("parts" to parts))
                            // Only parts not yet read are tried. For example, parts [A, B] with
                            // read {A} reads only B. A null result leaves the part out of read, so
                            // it is retried on the next parts emission.
                            for (part in parts - read) {
                                val events = health.readDiagnostics(part)
                                if (events == null) {
                                    logEvent("diagnostics_unread", tag + ("device_serial_number" to part.serial))
                                    continue
                                }
                                read += part
                                // Diagnostics events use the fingerprint as the event name and
                                // carry only their own properties, without the family tag.
                                events.forEach { logEvent(it.fingerprint, it.eventProperties) }
                            }
                        }
                    }
                }
        }
    }
}

/**
 * Empty lists and repeats are dropped. The first reading is logged at once. While the delay runs,
 * conflate keeps only the newest list, so later readings are logged at most every 30 s, each time
 * the latest.
 */
private suspend fun AnalyticsManager.reportReadings(name: String, tag: Map<String, String>, readings: Flow<List<*>>) =
    readings.filter { it.isNotEmpty() }.distinctUntilChanged().conflate().collect {
        logEvent(name, tag + ("readings" to it))
        delay(READINGS_INTERVAL)
    }
