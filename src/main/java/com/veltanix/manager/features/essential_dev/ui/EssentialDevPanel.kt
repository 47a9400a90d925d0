/*
 * Adds Essential-specific tools to the developer screen as a DevPanel bound to the PhaseEssential
 * family. Sections shows the update and calibration controls, both backed by one
 * EssentialDevSettings instance taken from Koin. SelectedDeviceState shows the live receiver state
 * and the left and right remote states, collected from EssentialUsbService flows. Each state block
 * has its own title and is separated from the next by a divider with 16 dp of space on each side.
 */
package com.veltanix.manager.features.essential_dev.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.veltanix.manager.features.app_dev.ui.DevPanel
import com.veltanix.manager.features.app_dev.ui.components.DevSectionDivider
import com.veltanix.manager.features.essential_dev.EssentialDevSettings
import com.veltanix.manager.features.essential_usb.EssentialUsbService
import com.veltanix.manager.product.ProductFamily
import com.veltanix.manager.product.phaseessential.PhaseEssential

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
