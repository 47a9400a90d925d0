/*
 * Runs monitoring sources: a run publishes samples (field id, time, value) to its SourceOutput.
 * poll asks the device for a reading every dueMs and records the poll's health; streamHid
 * publishes every HID report the device sends. Runs live in the context's scope until stopped.
 */
package com.veltanix.manager.features.phase_monitoring.engine

import com.veltanix.manager.features.phase_monitoring.catalog.MonitoringFields
import com.veltanix.manager.features.phase_selection.PhaseSelectionService
import com.veltanix.manager.product.ProductFamily
import com.veltanix.sdk.product.UsbProductImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** Starts a family's sources on the selected device. */
interface MonitoringSourceRunner {
    val family: ProductFamily

    /** The device of [entry] that sources run on, or null when it is not this family's. */
    fun productOf(entry: PhaseSelectionService.Entry): UsbProductImpl?

    /** Starts the source [SourceOutput.sourceId] on [product], or null when it has no such source. */
    fun start(output: SourceOutput, product: UsbProductImpl, context: MonitoringRunContext): MonitoringRun?
}

/** One published value of a field. */
data class Sample(val t: Long, val value: Double)

/** Where a run of source [sourceId] publishes; [samples] holds each field's latest value. */
class SourceOutput(val sourceId: String) {
    private val latest = MutableStateFlow<Map<String, Sample>>(emptyMap())
    val samples: StateFlow<Map<String, Sample>> = latest.asStateFlow()

    fun publish(id: String, t: Long, value: Double) {
        latest.update { it + (id to Sample(t, value)) }
    }
}

/** What runs need from the app: where they run, whether USB is busy, and the clock in ms. */
class MonitoringRunContext(
    val scope: CoroutineScope,
    val isUsbBusy: () -> Boolean = { false },
    val now: () -> Long = System::currentTimeMillis,
)

/** A started run. */
class MonitoringRun(private val job: Job) {
    val isActive: Boolean get() = job.isActive

    fun stop() = job.cancel()
}

/**
 * Sends [request] every [dueMs] and hands each reply to [onSample] with the times the request was
 * sent (t0) and answered (t1). A reply later than [staleMs] is dropped as stale; polls are skipped
 * while USB is busy. Latency, failed and stale counts and the busy flag are published as the
 * source's poll health fields.
 */
fun <T> poll(
    context: MonitoringRunContext,
    output: SourceOutput,
    dueMs: Long,
    staleMs: Long,
    request: () -> Deferred<Result<T>>,
    onSample: (SourceOutput, Long, Long, T) -> Unit,
): MonitoringRun = MonitoringRun(
    context.scope.launch {
        val id = output.sourceId
        var errors = 0
        var stale = 0
        var next = context.now()
        while (isActive) {
            val busy = context.isUsbBusy()
            output.publish(MonitoringFields.pollBusy(id), context.now(), if (busy) 1.0 else 0.0)
            if (!busy) {
                val t0 = context.now()
                val pending = request()
                val result = withTimeoutOrNull(staleMs) { pending.await() }
                val t1 = context.now()
                when {
                    result == null -> {
                        pending.cancel()
                        output.publish(MonitoringFields.pollStale(id), t1, (++stale).toDouble())
                    }
                    result.isFailure -> output.publish(MonitoringFields.pollErrors(id), t1, (++errors).toDouble())
                    else -> {
                        output.publish(MonitoringFields.pollLatency(id), t1, (t1 - t0).toDouble())
                        onSample(output, t0, t1, result.getOrThrow())
                    }
                }
            }
            // Keeps the pace of dueMs; after a late poll the next one is due at once.
            next = maxOf(next + dueMs, context.now())
            delay(next - context.now())
        }
    },
)

/** Publishes the bytes of each report, whose layout is unknown, under [sourceId]'s byte fields. */
class OpaqueReportDecoder(private val sourceId: String) {
    fun decode(output: SourceOutput, t: Long, report: ByteArray) {
        for (i in 0 until minOf(report.size, MonitoringFields.OPAQUE_REPORT_BYTES)) {
            output.publish(MonitoringFields.reportByte(sourceId, i), t, (report[i].toInt() and 0xFF).toDouble())
        }
    }
}

/** Publishes each HID report of [product]: its count, interval and length, then its [decoder] values. */
fun streamHid(
    context: MonitoringRunContext,
    output: SourceOutput,
    product: UsbProductImpl,
    decoder: OpaqueReportDecoder,
): MonitoringRun = MonitoringRun(
    context.scope.launch {
        val id = output.sourceId
        var count = 0
        var last = -1L
        product.hidReports().collect { report ->
            val t = context.now()
            output.publish(MonitoringFields.hidReports(id), t, (++count).toDouble())
            if (last >= 0) output.publish(MonitoringFields.hidInterval(id), t, (t - last).toDouble())
            output.publish(MonitoringFields.hidLength(id), t, report.size.toDouble())
            decoder.decode(output, t, report)
            last = t
        }
    },
)
