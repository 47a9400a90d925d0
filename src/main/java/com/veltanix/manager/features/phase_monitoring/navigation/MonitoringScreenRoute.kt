/*
 * The monitoring screen: lists the sources of every family's MonitoringSourceProvider; the chosen
 * source runs on the selected device through its family's MonitoringSourceRunner (asking the
 * family's UsbBusySignal), and its declared fields show their latest values live until stopped.
 * A run stops when another starts, when the selected device changes and when the screen closes.
 */
package com.veltanix.manager.features.phase_monitoring.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.veltanix.manager.features.phase_monitoring.UsbBusySignal
import com.veltanix.manager.features.phase_monitoring.catalog.MonitoringSourceProvider
import com.veltanix.manager.features.phase_monitoring.engine.MonitoringRun
import com.veltanix.manager.features.phase_monitoring.engine.MonitoringRunContext
import com.veltanix.manager.features.phase_monitoring.engine.MonitoringSourceRunner
import com.veltanix.manager.features.phase_monitoring.engine.SourceOutput
import com.veltanix.manager.features.phase_monitoring.model.FieldKind
import com.veltanix.manager.features.phase_monitoring.model.MonitoringSourceInfo
import com.veltanix.manager.features.phase_selection.PhaseSelectionService
import org.koin.compose.getKoin
import org.koin.compose.koinInject
import org.koin.core.qualifier.named

/**
 * Keeps together the source being shown, the output its samples go to, and the run handle that
 * stop cancels.
 */
private class ActiveRun(val source: MonitoringSourceInfo, val output: SourceOutput, val run: MonitoringRun)

@Composable
fun MonitoringScreenRoute() {
    val koin = getKoin()
    /**
     * Remembered without a key, so the providers are read from Koin once while the screen stays in
     * composition.
     */
    val providers = remember { koin.getAll<MonitoringSourceProvider>() }
    val selection = koinInject<PhaseSelectionService>()
    /**
     * The selected entry is used by start to find the device and, as the key of the effect below,
     * to stop runs.
     */
    val entry by selection.selectedEntry.collectAsState()
    /**
     * Runs are launched in this composition-bound scope, so they are cancelled when the screen
     * leaves composition.
     */
    val scope = rememberCoroutineScope()
    var active by remember { mutableStateOf<ActiveRun?>(null) }
    var message by remember { mutableStateOf<String?>(null) }

    /**
     * Cancels the current run's job and clears active, which removes RunView. It does nothing
     * harmful when no run is active.
     */
    fun stop() {
        active?.run?.stop()
        active = null
    }

    fun start(provider: MonitoringSourceProvider, source: MonitoringSourceInfo) {
        // Stopping first keeps at most one run. Choosing the running source again restarts it with
        // a fresh output.
        stop()
        val family = provider.family
        // The runner is bound under the family's name. A missing runner, no selected device, or a
        // device that productOf rejects all end here with a message and no run.
        val runner = koin.getOrNull<MonitoringSourceRunner>(named(family.name))
        val product = entry?.let { runner?.productOf(it) }
        if (runner == null || product == null) {
            message = "Connect a ${family.displayName} device to run ${source.title}"
            return
        }
        // With no busy signal bound, the lambda below always yields false, so polls are never
        // skipped.
        val busy = koin.getOrNull<UsbBusySignal>(named(family.name))
        // Each run gets a new output, so values from an earlier run never show in this one.
        val output = SourceOutput(source.id)
        val run = runner.start(output, product, MonitoringRunContext(scope, { busy?.isUsbBusy() == true }))
        // A null run means the runner has no such source. A started run clears any earlier
        // message.
        message = if (run == null) "${source.title} cannot run on this device" else null
        active = run?.let { ActiveRun(source, output, it) }
    }

    /**
     * Runs on first composition, when nothing is active, and again whenever the selected entry
     * changes, stopping a run that belonged to the old device.
     */
    LaunchedEffect(entry) { stop() }

    Row(Modifier.fillMaxSize().padding(24.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
        LazyColumn(Modifier.width(260.dp)) {
            // Each provider adds one header item followed by one button item per source.
            providers.forEach { provider ->
                item {
                    Text(
                        provider.monitoringFamily.title,
                        color = provider.monitoringFamily.color,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
                items(provider.sources) { source ->
                    TextButton(onClick = { start(provider, source) }) {
                        // MonitoringSourceInfo is a data class, so the active source is matched by
                        // equal contents, not by identity.
                        Text(source.title, fontWeight = if (active?.source == source) FontWeight.Bold else null)
                    }
                }
            }
        }
        Column(Modifier.weight(1f)) {
            // The message stays until the next start replaces or clears it.
            message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            active?.let { RunView(it, onStop = ::stop) } ?: Text("Choose a source to monitor")
        }
    }
}

@Composable
private fun RunView(active: ActiveRun, onStop: () -> Unit) {
    // Collected as state, so the view recomposes on every publish to the run's output.
    val samples by active.output.samples.collectAsState()
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        Column(Modifier.weight(1f)) {
            Text(active.source.title, style = MaterialTheme.typography.titleLarge)
            Text(active.source.samplingNote, style = MaterialTheme.typography.bodySmall)
        }
        Button(onClick = onStop) { Text("Stop") }
    }
    LazyColumn {
        // groupBy keeps groups in the order their first field appears, and fields in declared
        // order within each group.
        active.source.fields.groupBy { it.group }.forEach { (group, fields) ->
            item { Text(group, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 12.dp)) }
            items(fields) { field ->
                val value = samples[field.id]?.value
                Row {
                    Text(field.label, Modifier.width(260.dp))
                    Text(
                        when {
                            // A field with no published sample yet shows "-".
                            value == null -> "-"
                            // Any nonzero flag value reads as "yes".
                            field.kind == FieldKind.Flag -> if (value != 0.0) "yes" else "no"
                            // Whole values drop their decimals, so 12.0 with unit "ms" shows "12
                            // ms". Other values get three decimals, so 0.25 shows "0.250 ms".
                            value % 1.0 == 0.0 -> "${value.toLong()} ${field.unit}"
                            else -> "%.3f %s".format(value, field.unit)
                        },
                    )
                }
            }
        }
    }
}
