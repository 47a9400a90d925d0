/*
 * Draws the receiver column of the connected essential dashboard. From top to bottom it shows a 3D
 * receiver view sized to fit its slot, a receiver label, a status pill for the USB connection or
 * read error, and a version badge beside the pill when the version is valid. Everything shown
 * comes from the receiver inside ConnectedEssentialDashboardState. The caller's pixel width sets
 * the pill width, and scale shrinks or grows the 3D view and the gap above the label. Vertical
 * space is split by weights: 25 for the 3D view, 0.8 for the spacer below it and 3 for the bottom
 * spacer.
 */
package com.veltanix.manager.features.essential_dashboard.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veltanix.manager.features.app_theme.ui.AppColors
import com.veltanix.manager.features.essential_dashboard.redux.EssentialDashboardState
import com.veltanix.manager.product.phaseessential.resources.PhaseEssentialRes
import com.veltanix.manager.product.phaseessential.resources.error
import com.veltanix.manager.ui_components.PhaseIcon
import com.veltanix.manager.ui_components.containers.PhaseContainer
import com.veltanix.manager.ui_components.layouts.BoxWithConstraints
import com.veltanix.manager.ui_components.phase.product.productMorph
import com.veltanix.manager.ui_components.phase.receiver.EssentialReceiver3DView
import com.veltanix.manager.ui_components.texts.RoundedText
import com.veltanix.manager.utils.darken
import com.veltanix.manager.utils.isValidVersionNumber
import com.veltanix.manager.utils.painterFromResourcePath
import com.veltanix.phase_manager.resources.Res
import com.veltanix.phase_manager.resources.connected
import com.veltanix.phase_manager.resources.receiver
import com.veltanix.phase_manager.resources.settings_version
import org.jetbrains.compose.resources.stringResource

@Composable
internal fun RowScope.EssentialDashboardReceiverSection(
    essentialDashboardState: EssentialDashboardState.ConnectedEssentialDashboardState,
    maxWidth: Int,
    scale: Float
) {
    // Takes two weight units of the parent row, so its share of width depends on the weights of
    // the sibling sections.
    Column(
        modifier = Modifier.weight(2f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Uses the box's measured maxHeight and maxWidth to fit the 3D view.
        BoxWithConstraints(
            modifier = Modifier.weight(25f).fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            // .77969956f is the receiver's width-to-height ratio
            val maxRecWidth = maxHeight * .77969956f
            // The width is the smallest of three limits: the box width, 320dp times scale, and the
            // width whose matching height fills the box. For example, a 300dp by 250dp box at
            // scale 1 gives maxRecWidth of about 194.9dp, so the width is 194.9dp and the height
            // is back to 250dp.
            val recWidth =
                minOf(this@BoxWithConstraints.maxWidth, 320.dp * scale, maxRecWidth)
            // Deriving the height from the chosen width keeps the receiver's aspect ratio
            // whichever limit won.
            val recHeight = recWidth / .77969956f
            EssentialReceiver3DView(
                leftRemote = essentialDashboardState.receiver.leftRemote,
                rightRemote = essentialDashboardState.receiver.rightRemote,
                modifier = productMorph(Modifier.size(recWidth, recHeight)),
            )
        }
        // This flexible spacer and the fixed gap below it add up: the gap stays 32dp times scale
        // even when little weight space is left.
        Spacer(modifier = Modifier.weight(.8f))
        Spacer(modifier = Modifier.height(32.dp * scale))
        RoundedText(text = stringResource(Res.string.receiver).uppercase())
        Spacer(modifier = Modifier.height(16.dp))
        BoxWithConstraints(
            modifier = Modifier
                .wrapContentSize()
                .widthIn(max = 210.dp),
            contentAlignment = Alignment.Center
        ) {
            // Here maxWidth is the Int pixel parameter, not the box constraint, because a local
            // parameter wins over the receiver's member. For example, 1000px at density 2 is
            // 500dp, and dividing by 3.7 gives about 135dp, so the 188dp minimum is used.
            val initialRowSize = maxWidth / LocalDensity.current.density / 3.7f
            PhaseContainer(
                modifier = Modifier.width(maxOf(initialRowSize.dp, STATUS_PILL_MIN_WIDTH)),
                contentPadding = PaddingValues(horizontal = 24.dp, vertical = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // A USB read error overrides the receiver's back LED color, so the icon and the
                // error text share one darkened red.
                val hasUsbReadError = essentialDashboardState.receiver.hasUsbReadError
                val ledColor = if (hasUsbReadError) {
                    AppColors.red.darken(.1f)
                } else {
                    // Without an error, the USB icon is tinted with the back LED color, so it
                    // matches the LEDs drawn on the 3D view.
                    essentialDashboardState.receiver.backLedColor
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // On error, a warning icon replaces the USB image, but the 25dp size keeps the
                    // row layout the same.
                    if (hasUsbReadError) {
                        Icon(
                            imageVector = Icons.Default.Warning,
                            contentDescription = "Usb error icon",
                            modifier = Modifier.size(25.dp),
                            tint = ledColor
                        )
                    } else {
                        Image(
                            painter = painterFromResourcePath(PhaseIcon.RECEIVER_USB_CONNECTED.path),
                            contentDescription = "Usb icon",
                            modifier = Modifier.size(25.dp),
                            colorFilter = ColorFilter.tint(ledColor)
                        )
                    }
                    Spacer(Modifier.width(16.dp))
                    // maxLines is 1, so the status word never wraps inside the pill.
                    Text(
                        text = stringResource(
                            if (hasUsbReadError) {
                                PhaseEssentialRes.string.error
                            } else {
                                Res.string.connected
                            }
                        ),
                        color = if (hasUsbReadError) ledColor else MaterialTheme.colorScheme.onSurface,
                        fontSize = 13.sp,
                        letterSpacing = 1.82.sp,
                        maxLines = 1
                    )
                }
            }
            // The badge appears only when isValidVersionNumber accepts the version, so an invalid
            // version shows no badge at all.
            if (isValidVersionNumber(essentialDashboardState.receiver.version)) {
                // The badge is aligned to the box's end and then shifted 84dp right. The offset
                // moves where it is drawn without changing the box's measured size.
                Box(modifier = Modifier.align(Alignment.CenterEnd).offset(x = 84.dp)) {
                    RoundedText(
                        modifier = Modifier.align(Alignment.Center),
                        text = stringResource(
                            Res.string.settings_version,
                            essentialDashboardState.receiver.version
                        ),
                        backgroundColor = AppColors.grayLight,
                        fontSize = 13.sp,
                        paddingMedium = 4.dp,
                        paddingSmall = PaddingValues(
                            horizontal = 10.dp,
                            vertical = 5.dp
                        )
                    )
                }
            }
        }
        // The largest flexible spacer, so leftover height collects below the pill.
        Spacer(modifier = Modifier.weight(3f))
    }
}

/**
 * Floor for the pill width, used whenever the width derived from pixels is smaller.
 */
private val STATUS_PILL_MIN_WIDTH = 188.dp
