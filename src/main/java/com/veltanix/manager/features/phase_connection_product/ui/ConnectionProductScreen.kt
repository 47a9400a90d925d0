/*
 * The connection screen: every device the selection service lists, drawn by its family's card from
 * the snapshot its family's source gives (read when it is plugged in, then live), with a field to
 * rename it. Choosing a device selects it and opens its family's home; Back, when the list was opened
 * from a device, opens that device's home again.
 */
package com.veltanix.manager.features.phase_connection_product.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.veltanix.manager.features.app_navigation.Navigator
import com.veltanix.manager.features.phase_device_name.PhaseDeviceNameService
import com.veltanix.manager.features.phase_selection.PhaseSelectionService
import com.veltanix.manager.features.phase_snapshot.ProductSnapshotSource
import com.veltanix.manager.features.phase_snapshot.SnapshotUpdate
import kotlinx.coroutines.launch
import org.koin.compose.getKoin
import org.koin.compose.koinInject
import org.koin.core.qualifier.named

@Composable
fun ConnectionProductScreen(canGoBack: Boolean) {
    val selection = koinInject<PhaseSelectionService>()
    val navigator = koinInject<Navigator>()
    // The list recomposes each time the selection service's available entries change, and each
    // entry gets its own DeviceRow.
    val entries by selection.availableEntries.collectAsState()
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Devices", Modifier.weight(1f))
            // Opened from a device's home, the list stands alone on the back stack: Back returns to
            // the selected device's home.
            if (canGoBack) TextButton(onClick = {
                selection.selectedEntry.value?.productType?.routes?.let { navigator.goTo(it.home, clearBackStack = true) }
            }) { Text("Back") }
        }
        // With an empty list only this placeholder shows, and the forEach below draws nothing.
        if (entries.isEmpty()) Text("No device connected")
        entries.forEach { entry ->
            DeviceRow(entry) {
                // The device is selected before navigating, so the home that opens finds it
                // already selected. A family whose routes are null still selects the device, but
                // the screen stays here.
                selection.selectEntry(entry.serialNumber)
                entry.productType.routes?.let { navigator.goTo(it.home, clearBackStack = true) }
            }
        }
    }
}

@Composable
private fun DeviceRow(entry: PhaseSelectionService.Entry, onChoose: () -> Unit) {
    val koin = getKoin()
    val family = entry.productType
    // Card and source are looked up in Koin under the family's name and remembered per family.
    // When neither is bound, the row draws no card, update stays null, and the entry's own name
    // shows.
    val card = remember(family) { koin.getOrNull<ProductCardVisual>(named(family.name)) }
    val source = remember(family) { koin.getOrNull<ProductSnapshotSource>(named(family.name)) }
    val names = koinInject<PhaseDeviceNameService>()
    val scope = rememberCoroutineScope()
    // A counter keyed on entry that is also a key of produceState below. Bumping it restarts the
    // producer and so repeats the plug-in read.
    var reads by remember(entry) { mutableStateOf(0) }
    // The plug-in read first (again after a rename), then each live update of this device.
    val update by produceState<SnapshotUpdate?>(null, entry, source, reads) {
        // The producer restarts from null whenever entry, source or reads change. A missing source
        // leaves the value null.
        value = source?.readOnPlugIn(entry)
        // The live flow may carry other devices' updates, so only those whose snapshot serial
        // number matches this entry replace the value.
        source?.liveUpdates?.collect { live -> if (live?.snapshot?.serialNumber == entry.serialNumber) value = live }
    }
    // The typed name and the last message are keyed on entry, so both reset to empty when the row
    // shows a different entry.
    var name by remember(entry) { mutableStateOf("") }
    var message by remember(entry) { mutableStateOf<String?>(null) }
    Card {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // The snapshot is null until the plug-in read returns, so the card first draws without
            // state.
            card?.Card(update?.snapshot, 160.dp, Modifier.width(120.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The snapshot's name wins once one is read; before that, or when it is null,
                    // the entry's name shows.
                    Text(update?.snapshot?.deviceName ?: entry.deviceName, Modifier.weight(1f))
                    Button(onClick = onChoose) { Text("Open") }
                }
                Text("${family.displayName} · ${entry.serialNumber}")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(name, { name = it }, Modifier.weight(1f), label = { Text("New name") }, singleLine = true)
                    // Blank input keeps the button disabled. The text is trimmed before writing,
                    // so "  Desk  " is written as "Desk".
                    Button(enabled = name.isNotBlank(), onClick = {
                        scope.launch {
                            // The Result is folded into the message text. reads is bumped after a
                            // failure as well as a success, so the card is re-read either way.
                            message = names.rename(entry, name.trim()).fold({ "Renamed" }, { "Rename failed: ${it.message}" })
                            reads++
                        }
                    }) { Text("Rename") }
                }
                // The message stays until the next rename or until the row's entry changes.
                message?.let { Text(it) }
            }
        }
    }
}
