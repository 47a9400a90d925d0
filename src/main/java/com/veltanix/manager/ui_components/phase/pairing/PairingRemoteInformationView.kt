/*
 * One remote's block beside the receiver on the pairing tab: an icon, the remote's context text
 * in its colour and its serial. The block keeps its width when no remote is there.
 */
package com.veltanix.manager.ui_components.phase.pairing

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veltanix.manager.features.app_theme.ui.AppColors
import com.veltanix.manager.ui_components.PhaseIcon
import com.veltanix.manager.utils.painterFromResourcePath

/**
 * The data for one remote block; contextColor tints both the icon and the context text, while the
 * serial keeps its own grey.
 */
class PairingRemoteInfo(
    val context: String,
    val deviceId: String,
    val icon: PhaseIcon,
    val contextColor: Color,
)

@Composable
fun PairingRemoteInformationView(
    info: PairingRemoteInfo?,
    isLeftAligned: Boolean,
    scale: Float,
    contentWidth: Dp,
    modifier: Modifier = Modifier,
) {
    /**
     * A left-aligned block pushes its icon and texts to the end edge, and the text alignment below
     * mirrors this, so both lines stay flush with the icon.
     */
    val alignment = if (isLeftAligned) Alignment.End else Alignment.Start
    Box(modifier.width(contentWidth)) {
        // This returns from the Box lambda only, leaving an empty Box of contentWidth so the
        // surrounding layout does not shift when info is null.
        if (info == null) return@Box
        Column(Modifier.width(contentWidth), horizontalAlignment = alignment) {
            // Every size in the block scales together; for example, scale 1.5 gives a 36 dp icon,
            // a 12 dp gap, 21 sp context text and 18 sp serial text.
            Image(painterFromResourcePath(info.icon.path), null, Modifier.size(24.dp * scale), colorFilter = ColorFilter.tint(info.contextColor))
            Spacer(Modifier.height(8.dp * scale))
            val textAlign = if (isLeftAligned) TextAlign.End else TextAlign.Start
            Text(info.context, color = info.contextColor, fontSize = 14.sp * scale, textAlign = textAlign)
            // The serial is always grey, whatever contextColor the remote has.
            Text(info.deviceId, color = AppColors.gray, fontSize = 12.sp * scale, textAlign = textAlign)
        }
    }
}
