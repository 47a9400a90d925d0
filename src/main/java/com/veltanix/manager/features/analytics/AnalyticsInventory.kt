/*
 * The analytics inventory and remote-health contracts a product family contributes, and the
 * records they carry: detected remotes, unit and part firmware, battery and radio readings and
 * diagnostics events. Also the small naming helpers analytics properties use.
 */
package com.veltanix.manager.features.analytics

import com.veltanix.manager.product.ProductFamily
import kotlinx.coroutines.flow.Flow

/** A family's devices as the analytics inventory sees them. */
interface AnalyticsInventoryContributor {
    val family: ProductFamily

    /** Emits whenever the inventory may have changed. */
    val keepAlive: Flow<*>

    /** The remotes detected right now. */
    fun polledRemotes(): List<DetectedRemote>

    /** The firmware of the connected unit and its parts, null without one. */
    fun unitFirmware(): Flow<UnitFirmware?>
}

/** A family's remote battery, radio and diagnostics readings. */
interface RemoteHealthSource {
    val family: ProductFamily

    fun batteryReadings(): Flow<List<RemoteBatteryReading>>

    fun radioReadings(): Flow<List<RemoteRadioReading>>

    fun diagnosableParts(): Flow<List<DiagnosablePart>>

    /** The diagnostics events of [part], or null when nothing could be read. */
    suspend fun readDiagnostics(part: DiagnosablePart): List<RemoteDiagnostics>?
}

enum class ConnectionType { USB, DOCKED, RADIO }

enum class DeviceType(val value: String) { RECEIVER("receiver"), REMOTE("remote") }

/** Tags the device actions of one family in analytics. */
data class DeviceActionFamily(val name: String)

data class DetectedRemote(val serialNumber: String, val connection: ConnectionType)

data class PartFirmware(
    val serialNumber: String,
    val partType: DeviceType,
    val connection: ConnectionType,
    val version: String,
    val extra: Map<String, String> = emptyMap(),
    val fromUsbDescriptor: Boolean = false,
)

data class UnitFirmware(val unitSerial: String, val parts: List<PartFirmware>)

/** A part that diagnostics can be read from; the unit itself has [serial] equal to [unitSerial]. */
data class DiagnosablePart(val serial: String, val unitSerial: String) {
    val isUnit: Boolean get() = serial == unitSerial
}

data class RemoteBatteryReading(
    val serialNumber: String,
    val unitSerialNumber: String,
    val connectionType: ConnectionType,
    val batteryLevelPct: Int,
    val isCharging: Boolean,
    val firmwareVersion: String?,
)

data class RemoteRadioReading(
    val serialNumber: String,
    val unitSerialNumber: String,
    val isDocked: Boolean,
    val connectionOk: RadioLink?,
    val firmwareVersion: String?,
)

/** One diagnostics event: its [fingerprint] names the event, [eventProperties] its properties. */
data class RemoteDiagnostics(val fingerprint: String, val eventProperties: Map<String, String?>)

fun ProductFamily.analyticsName(): String = name.lowercase()

fun ConnectionType.analyticsName(): String = name.lowercase()

private const val MAX_ANALYTICS_VALUE_LENGTH = 100

/** Cuts a property value to the length analytics accepts. */
fun String.clipForAnalytics(): String =
    if (length <= MAX_ANALYTICS_VALUE_LENGTH) this else take(MAX_ANALYTICS_VALUE_LENGTH)

/**
 * Logs "<eventType>_success" or "<eventType>_error" (with the clipped error) for [result], then
 * returns it unchanged.
 */
fun resultWithAnalytics(
    result: Result<Unit>,
    analytics: AnalyticsManager,
    eventType: String,
    properties: Map<String, String>,
): Result<Unit> {
    result.fold(
        onSuccess = { analytics.logEvent("${eventType}_success", properties) },
        onFailure = { analytics.logEvent("${eventType}_error", properties + ("error" to it.toString().clipForAnalytics())) },
    )
    return result
}
