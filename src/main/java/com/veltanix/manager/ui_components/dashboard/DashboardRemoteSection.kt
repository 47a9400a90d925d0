/*
 * A remote's column on the dashboard: its label, then either its status card (dock, charging,
 * battery, firmware, LED colour, calibration) or a not-connected card with a help link. Also the
 * serial number text the dashboard pins to a corner.
 */
package com.veltanix.manager.ui_components.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veltanix.manager.features.app_theme.ui.AppColors
import com.veltanix.manager.ui_components.buttons.HelpCenterButton
import com.veltanix.manager.ui_components.containers.PhaseContainer
import com.veltanix.phase_manager.resources.Res
import com.veltanix.phase_manager.resources.dashboard_remote_not_connected
import com.veltanix.phase_manager.resources.settings_tab_system_status_serial_number
import com.veltanix.phase_manager.resources.settings_version
import kotlin.math.roundToInt
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Only chooses which edge a remote's column aligns its label and card contents to.
 */
enum class DashboardRemoteSide { LEFT, RIGHT }

/** What a remote's card shows; [batteryLevel] is 0..1. */
class DashboardRemoteStatus(
    val isDocked: Boolean,
    val isCharging: Boolean,
    val batteryLevel: Float?,
    val version: String?,
    val ledColor: Color?,
    val calibrationLabel: String?,
    val isCalibrating: Boolean,
)

/** Takes an equal share of the row; sizes follow [scale]. */
@Composable
fun RowScope.DashboardRemoteSection(
    scale: Float,
    side: DashboardRemoteSide,
    label: String?,
    status: DashboardRemoteStatus?,
    helpCenterUrl: String,
) {
    /**
     * The left remote aligns to the start and the right remote to the end, so the two columns
     * mirror each other.
     */
    val alignment = if (side == DashboardRemoteSide.LEFT) Alignment.Start else Alignment.End
    /**
     * weight(1f) gives this column an equal share with its weighted siblings in the row; the top
     * padding grows and shrinks with scale.
     */
    Column(Modifier.weight(1f).fillMaxHeight().padding(top = 32.dp * scale), horizontalAlignment = alignment) {
        // A null label is skipped, but the spacer below is still drawn, so the card starts at the
        // same height either way.
        label?.let { Text(it, fontSize = 13.sp * scale, letterSpacing = 1.3.sp, color = AppColors.gray) }
        Spacer(Modifier.height(12.dp * scale))
        // Uses the PhaseContainer overload that takes contentPadding, with no title, so the card
        // has no header. The scaled padding replaces the default 24 dp.
        PhaseContainer(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 20.dp * scale, vertical = 18.dp * scale),
            horizontalAlignment = alignment,
        ) {
            // A null status is treated as a remote that is not connected. The card shows the red
            // message and the help button, and returns before any status rows are drawn.
            if (status == null) {
                Text(stringResource(Res.string.dashboard_remote_not_connected), fontSize = 13.sp * scale, color = AppColors.red)
                HelpCenterButton(helpCenterUrl)
                // Leaves only the content lambda; the card itself is still drawn around the two
                // items.
                return@PhaseContainer
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The LED dot and its gap appear only when a colour is known. The gap is a fixed 8
                // dp and does not follow scale.
                status.ledColor?.let { Spacer(Modifier.size(10.dp * scale).background(it, CircleShape)); Spacer(Modifier.width(8.dp)) }
                // Converts 0..1 to a rounded percentage, e.g. 0.734 → 73.4 → "73%". A missing
                // level shows "--%".
                val battery = status.batteryLevel?.let { "${(it * 100).roundToInt()}%" } ?: "--%"
                // When charging, a suffix is added, e.g. "73%, charging".
                Text(if (status.isCharging) "$battery, charging" else battery, fontSize = 16.sp * scale)
            }
            Text(if (status.isDocked) "Docked" else "In use", fontSize = 13.sp * scale, color = AppColors.gray)
            // The version string is the format argument of settings_version; the line is omitted
            // when the version is null.
            status.version?.let { Text(stringResource(Res.string.settings_version, it), fontSize = 13.sp * scale, color = AppColors.gray) }
            // Shown only while calibrating, and only when a label exists; it is drawn in orange.
            if (status.isCalibrating) status.calibrationLabel?.let { Text(it, fontSize = 13.sp * scale, color = AppColors.orange) }
        }
    }
}

/** "S/N: …" by default, or [labelRes] formatted with the serial. */
@Composable
fun DashboardSerialText(
    serial: String,
    modifier: Modifier = Modifier,
    labelRes: StringResource = Res.string.settings_tab_system_status_serial_number,
) {
    // The serial is passed as the single format argument of labelRes.
    Text(stringResource(labelRes, serial), modifier, fontSize = 12.sp, color = AppColors.gray)
}
