/*
 * A family's catalog of monitoring sources, and the field sets every source of a kind shares:
 * the poll health of polled sources, the transport of HID streams and the bytes of reports
 * whose layout is unknown. The engine (poll, streamHid, OpaqueReportDecoder) publishes under
 * these same ids.
 */
package com.veltanix.manager.features.phase_monitoring.catalog

import com.veltanix.manager.features.phase_monitoring.model.FieldKind
import com.veltanix.manager.features.phase_monitoring.model.MonitoringFamily
import com.veltanix.manager.features.phase_monitoring.model.MonitoringField
import com.veltanix.manager.features.phase_monitoring.model.MonitoringSourceInfo
import com.veltanix.manager.product.ProductFamily

interface MonitoringSourceProvider {
    val family: ProductFamily
    val monitoringFamily: MonitoringFamily
    val sources: List<MonitoringSourceInfo>

    /** Ids of graphs that earlier versions kept and that are no longer drawn. */
    val retiredGraphIds: Set<String>
}

object MonitoringFields {
    /** Bytes of an opaque report that are published, one field each. */
    const val OPAQUE_REPORT_BYTES = 16

    fun pollLatency(sourceId: String) = "$sourceId.poll.latency"
    fun pollErrors(sourceId: String) = "$sourceId.poll.errors"
    fun pollStale(sourceId: String) = "$sourceId.poll.stale"
    fun pollBusy(sourceId: String) = "$sourceId.poll.busy"
    fun hidReports(sourceId: String) = "$sourceId.transport.reports"
    fun hidInterval(sourceId: String) = "$sourceId.transport.interval"
    fun hidLength(sourceId: String) = "$sourceId.transport.length"
    fun reportByte(sourceId: String, index: Int) = "$sourceId.report.byte$index"

    fun pollHealthFields(sourceId: String, group: String): List<MonitoringField> = listOf(
        MonitoringField(pollLatency(sourceId), "Poll latency", "ms", FieldKind.Duration, group),
        MonitoringField(pollErrors(sourceId), "Failed polls", "count", FieldKind.Counter, group),
        MonitoringField(pollStale(sourceId), "Stale polls", "count", FieldKind.Counter, group),
        MonitoringField(pollBusy(sourceId), "USB busy", "", FieldKind.Flag, group),
    )

    fun hidTransportFields(sourceId: String): List<MonitoringField> = listOf(
        MonitoringField(hidReports(sourceId), "Reports", "count", FieldKind.Counter, "HID transport"),
        MonitoringField(hidInterval(sourceId), "Report interval", "ms", FieldKind.Duration, "HID transport"),
        MonitoringField(hidLength(sourceId), "Report length", "bytes", FieldKind.Gauge, "HID transport"),
    )

    fun opaqueReportFields(sourceId: String): List<MonitoringField> = (0 until OPAQUE_REPORT_BYTES).map {
        MonitoringField(reportByte(sourceId, it), "Byte $it", "raw", FieldKind.Gauge, "Report bytes")
    }
}
