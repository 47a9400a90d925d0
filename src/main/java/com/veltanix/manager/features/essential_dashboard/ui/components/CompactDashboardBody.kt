/*
 * Lays out the connected dashboard as a vertical stack: a fixed-height receiver band, a fixed gap,
 * then a fixed-height band with the left and right remotes side by side. A remote with a status
 * shows the shared status section; a remote without one shows a red "not connected" card with a
 * help-center button instead. The serial number and language picker sit on the bottom corners of
 * the remotes band instead of taking a row of their own. CompactDashboardMinHeight is derived from
 * the same constants, so it follows any change to them.
 */
package com.veltanix.manager.features.essential_dashboard.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.veltanix.manager.features.app_theme.ui.AppColors
import com.veltanix.manager.features.essential_dashboard.redux.EssentialDashboardState
import com.veltanix.manager.ui_components.LanguageDropDown
import com.veltanix.manager.ui_components.PhaseIcon
import com.veltanix.manager.ui_components.buttons.HelpCenterButton
import com.veltanix.manager.ui_components.containers.PhaseContainer
import com.veltanix.manager.ui_components.dashboard.DashboardRemoteSection
import com.veltanix.manager.ui_components.dashboard.DashboardRemoteSide
import com.veltanix.manager.ui_components.dashboard.DashboardSerialText
import com.veltanix.manager.utils.painterFromResourcePath
import com.veltanix.phase_manager.resources.Res
import com.veltanix.phase_manager.resources.dashboard_remote_not_connected

import java.util.Locale

import kotlinx.collections.immutable.persistentListOf

import org.jetbrains.compose.resources.stringResource

internal val DashboardStackBelow = 640.dp

private val RECEIVER_HEIGHT = 320.dp
private val REMOTES_HEIGHT = 360.dp
private val GAP = 24.dp
private val REMOTE_MAX_WIDTH = 210.dp

/**
 * 320 + 24 + 360 gives 704 dp. Both bands use fixed heights and never shrink, so a container
 * shorter than this clips or overflows the stack.
 */
val CompactDashboardMinHeight = RECEIVER_HEIGHT + GAP + REMOTES_HEIGHT

@Composable
internal fun CompactDashboardBody(
    state: EssentialDashboardState.ConnectedEssentialDashboardState,
    widthPx: Int,
    left: CompactRemote,
    right: CompactRemote,
    helpCenterUrl: String,
    onLanguageSelected: (Locale) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().height(RECEIVER_HEIGHT),
            verticalAlignment = Alignment.Top,
        ) {
            // The receiver section is the only child of this row, so the 1f it receives is not
            // shared with any sibling.
            EssentialDashboardReceiverSection(state, widthPx, 1f)
        }

        Spacer(Modifier.height(GAP))

        // A Box rather than a Column lets the serial text and language dropdown overlap the
        // remotes row. They are declared after it, so they draw on top.
        Box(Modifier.fillMaxWidth().height(REMOTES_HEIGHT)) {
            Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
                // Both branches of CompactRemoteSection take weight 1f. The two remotes therefore
                // split the width evenly whether each one is connected or not.
                CompactRemoteSection(left, helpCenterUrl)
                CompactRemoteSection(right, helpCenterUrl)
            }
            DashboardSerialText(state.receiver.serialNumber, Modifier.align(Alignment.BottomStart))
            LanguageDropDown(onLanguageSelected, Modifier.align(Alignment.BottomEnd))
        }
    }
}

@Composable
private fun RowScope.CompactRemoteSection(
    remote: CompactRemote,
    helpCenterUrl: String,
) {
    // Reading status once into a local lets the null check smart-cast it, so the value passed on
    // is the one that was checked.
    val status = remote.status
    if (status != null) {
        DashboardRemoteSection(
            1f,
            remote.side,
            remote.label,
            status,
            helpCenterUrl,
        )
    } else {
        DisconnectedRemote(
            side = remote.side,
            helpCenterUrl = helpCenterUrl,
        )
    }
}

@Composable
private fun RowScope.DisconnectedRemote(
    side: DashboardRemoteSide,
    helpCenterUrl: String,
) {
    // The left card hugs the start edge and the right card hugs the end edge. When each half is
    // wider than the card's 210 dp cap, the free space ends up in the middle.
    Column(
        modifier = Modifier.weight(1f).fillMaxHeight(),
        horizontalAlignment = if (side == DashboardRemoteSide.LEFT) Alignment.Start else Alignment.End,
    ) {
        Spacer(Modifier.height(32.dp))
        // widthIn comes before fillMaxWidth, so the card fills its half only up to
        // REMOTE_MAX_WIDTH. Swapping the order would change that cap.
        PhaseContainer(
            modifier = Modifier.widthIn(max = REMOTE_MAX_WIDTH).fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 18.dp),
            backgroundColors = persistentListOf(
                AppColors.red.copy(alpha = 0.5f),
                AppColors.red.copy(alpha = 0.2f),
            ),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painter = painterFromResourcePath(PhaseIcon.REMOTE_DISCONNECTED.path),
                contentDescription = "Remote disconnected",
                colorFilter = ColorFilter.tint(AppColors.red),
            )

            Spacer(Modifier.height(8.dp))

            Text(
                text = stringResource(Res.string.dashboard_remote_not_connected),
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                letterSpacing = 1.3.sp,
                lineHeight = 16.9.sp, // 130%
            )

            Spacer(Modifier.height(15.dp))

            // The button receives the same URL that connected remotes pass to
            // DashboardRemoteSection.
            HelpCenterButton(
                helpCenterUrl = helpCenterUrl,
            )
        }
    }
}
