/*
 * The developer panel window: for each family panel, its tool sections and then the live state
 * of its device, in one scrolling column.
 */
package com.veltanix.manager.features.app_dev.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import com.veltanix.manager.features.app_dev.ui.components.DevSectionDivider

@Composable
fun DevPanelWindow(panels: List<DevPanel>, onClose: () -> Unit) {
    // This is a separate top-level window; closing it calls onClose, which in main clears the flag
    // that composes it.
    Window(onCloseRequest = onClose, title = "Developer panel") {
        // The window uses Material's default theme, not the app's primary colour.
        MaterialTheme {
            Surface(Modifier.fillMaxSize()) {
                // The column scrolls, so any number of family panels fits in the window.
                Column(
                    Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    if (panels.isEmpty()) Text("No developer panels")
                    // Every panel, including the last, is followed by a divider.
                    panels.forEach { panel ->
                        Text(panel.family.displayName, style = MaterialTheme.typography.headlineSmall)
                        panel.Sections()
                        Text("Selected device", style = MaterialTheme.typography.titleLarge)
                        panel.SelectedDeviceState()
                        DevSectionDivider()
                    }
                }
            }
        }
    }
}
