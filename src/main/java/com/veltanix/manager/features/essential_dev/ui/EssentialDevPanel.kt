/*
 * Adds Essential-specific tools to the developer screen as a DevPanel bound to the PhaseEssential
 * family. Sections shows the update and calibration controls, both backed by one
 * EssentialDevSettings instance taken from Koin. SelectedDeviceState shows the live receiver state
 * and the left and right remote states, collected from EssentialUsbService flows. Each state block
 * has its own title and is separated from the next by a divider with 16 dp of space on each side.
 *
 * Builds Compose debug panels for the essential device feature. The two settings sections collect
 * flows from EssentialDevSettings with collectAsState and write user changes back through its
 * update and set methods, so the controls show a new value once the settings flow emits it. The
 * two info views render a nullable receiver or remote state snapshot as label and value rows. When
 * no snapshot is present, they show a grey "Disconnected" label instead.
 */
package com.veltanix.manager.features.essential_dev.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.veltanix.manager.features.app_dev.ui.DevPanel
import com.veltanix.manager.features.app_dev.ui.components.DevContainer
import com.veltanix.manager.features.app_dev.ui.components.DevDropDownMenu
import com.veltanix.manager.features.app_dev.ui.components.DevSectionDivider
import com.veltanix.manager.features.app_dev.ui.components.StateRow
import com.veltanix.manager.features.essential_dev.EssentialDevSettings
import com.veltanix.manager.features.essential_usb.EssentialReceiverState
import com.veltanix.manager.features.essential_usb.EssentialRemoteState
import com.veltanix.manager.features.essential_usb.EssentialUsbService
import com.veltanix.manager.product.ProductFamily
import com.veltanix.manager.product.phaseessential.PhaseEssential
import com.veltanix.manager.utils.toHex

import kotlinx.collections.immutable.toImmutableList

import org.koin.compose.koinInject

class EssentialDevPanel : DevPanel {
    override val family: ProductFamily
        get() = PhaseEssential

    @Composable
    override fun Sections() {
        // Koin supplies the settings, and both sections get this same instance, so a change made
        // in one section is visible to the other.
        val settings = koinInject<EssentialDevSettings>()

        EssentialUpdateSection(settings)
        DevSectionDivider()
        EssentialCalibrationSection(settings)
        // This trailing divider separates the calibration section from whatever the screen draws
        // after this panel.
        DevSectionDivider()
    }

    @Composable
    override fun SelectedDeviceState() {
        val usbService = koinInject<EssentialUsbService>()
        // collectAsState makes this composable recompose whenever the receiver or either remote
        // flow emits. Reading each .value below always shows the latest state.
        val receiverState = usbService.receiverState().collectAsState()
        val remoteLeftState = usbService.remoteLeftState().collectAsState()
        val remoteRightState = usbService.remoteRightState().collectAsState()

        Text(
            text = "Receiver State (Essential)",
            style = MaterialTheme.typography.titleMedium,
        )
        EssentialReceiverStateInfo(receiverState.value)

        // The spacer, divider, spacer pattern puts 16 dp of space on each side of the line between
        // state blocks.
        Spacer(modifier = Modifier.height(16.dp))
        DevSectionDivider()
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "Remote Left State (Essential)",
            style = MaterialTheme.typography.titleMedium,
        )
        EssentialRemoteStateInfo(remoteLeftState.value)

        Spacer(modifier = Modifier.height(16.dp))
        DevSectionDivider()
        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "Remote Right State (Essential)",
            style = MaterialTheme.typography.titleMedium,
        )
        // The right remote uses the same renderer as the left, so both sides show matching fields.
        EssentialRemoteStateInfo(remoteRightState.value)
    }
}

@Composable
internal fun EssentialUpdateSection(settings: EssentialDevSettings) =
    DevContainer("Essential Update Service", true) {
        val state = settings.fakeEssentialUpdateAvailability().collectAsState()

        Spacer(Modifier.height(12.dp))

        Text(text = "Has update ?", modifier = Modifier.padding(end = 2.dp))
        // The box shows the collected value. Toggling passes a copy transform, so the other fields
        // of the availability value keep their current contents.
        Checkbox(state.value.isAvailable, onCheckedChange = { isChecked ->
            settings.updateFakeEssentialUpdateAvailability { it.copy(isAvailable = isChecked) }
        })
    }

@Composable
internal fun EssentialCalibrationSection(settings: EssentialDevSettings) =
    DevContainer("Essential Calibration", true) {
        val state = settings.fakeEssentialCalibrationOutcome().collectAsState()
        // This is collected before the early return below, so both collectAsState calls run on
        // every recomposition whatever the outcome is.
        val failTypeState = settings.fakeEssentialCalibrationFailureType().collectAsState()

        // Each enum entry becomes a label and value pair in declaration order. For example, None
        // becomes "Outcome - None". The list is rebuilt on each recomposition.
        val outcomes = EssentialDevSettings.FakeEssentialCalibrationOutcome.entries.map { "Outcome - ${it.name}" to it }.toImmutableList()
        DevDropDownMenu(outcomes, state.value) { outcome ->
            settings.setFakeEssentialCalibrationOutcome(outcome)
        }

        // Returning from the DevContainer lambda hides the failure-type picker for None and
        // Success, and every other outcome shows it. Hiding it does not reset the stored failure
        // type, so the earlier choice reappears when a failing outcome is picked again.
        if (state.value == EssentialDevSettings.FakeEssentialCalibrationOutcome.None ||
            state.value == EssentialDevSettings.FakeEssentialCalibrationOutcome.Success
        ) return@DevContainer

        Spacer(Modifier.height(8.dp))

        val failureTypes = EssentialDevSettings.FakeEssentialCalibrationFailureType.entries
            .map { "Failure type - ${it.name}" to it }
            .toImmutableList()

        DevDropDownMenu(failureTypes, failTypeState.value) { failureType ->
            settings.setFakeEssentialCalibrationFailureType(failureType)
        }

    }

@Composable
internal fun EssentialReceiverStateInfo(state: EssentialReceiverState?) {
    // A null state stands for no connected receiver, so only the grey label is drawn.
    if (state == null) {
        Text(text = "Disconnected", color = Color.Gray)
    } else {
        Column(
            modifier = Modifier.padding(start = 8.dp, top = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            StateRow("Serial", state.serialNumber)
            // Name and version are nullable and fall back to "N/A". Serial is shown as it is.
            StateRow("Name", state.name ?: "N/A")
            StateRow("Version", state.version ?: "N/A")
            StateRow("Connected", state.isConnected.toString())
            StateRow("In DFU", state.isInDfu.toString())
            StateRow("Radio In Bootloader", state.isNrfInBootloader.toString())
            StateRow("Back LED Color", state.backLedColor.toHex())
            StateRow("USB Error", state.hasUsbReadError.toString())
        }
    }
}

@Composable
internal fun EssentialRemoteStateInfo(state: EssentialRemoteState?) {
    if (state == null) {
        Text(text = "Disconnected", color = Color.Gray)
    } else {
        Column(
            modifier = Modifier.padding(start = 8.dp, top = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Unlike the receiver, the remote's serial may be null.
            StateRow("Serial", state.serialNumber ?: "N/A")
            StateRow("Version", state.version ?: "N/A")
            StateRow("Deck", state.deck.toString())
            StateRow("Position", state.position.name)
            // The battery level is treated as a fraction and truncated, so 0.537 becomes 53.7 and
            // then "53% (Charging)". The charging text appears only when a level exists, and
            // otherwise the whole row reads "N/A".
            StateRow("Battery", state.batteryLevel?.let { "${(it * 100).toInt()}% (${if (state.isCharging) "Charging" else "Not Charging"})" } ?: "N/A")
            StateRow("Docked", state.isDocked.toString())
            StateRow("Calibrating", state.isCalibrating.toString())
            StateRow("Detected", state.isDetectedByReceiver.toString())
            StateRow("Grace Period", state.isMissingRemoteGrace.toString())
            StateRow("Paired", state.isPaired.toString())
            StateRow("QoS", state.qos.toString())
            // Each LED color is turned to hex and joined with ", ". An empty list gives an empty
            // value.
            StateRow("LED Colors", state.ledColors.joinToString(", ") { color -> color.toHex() })
            StateRow("Bootloader", state.isInBootloader.toString())
        }
    }
}
