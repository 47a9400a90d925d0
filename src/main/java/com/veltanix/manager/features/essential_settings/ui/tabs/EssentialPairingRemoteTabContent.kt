/*
 * Renders the remote-pairing settings tab: a card that shows the left and right remotes on either
 * side of a drawing of the receiver, the receiver serial, and a button that asks for pairing to be
 * renewed. The top-level composable treats undocked remotes as absent. It then picks accent colors
 * and a single content scale from the available space, and passes both down to PairingCard and
 * EssentialPairingVisualRow. Every size in the visual row is multiplied by that scale, so the
 * whole picture grows and shrinks together. The only output is the RequestRenewPairing action sent
 * through dispatch; the rest is display.
 */
package com.veltanix.manager.features.essential_settings.ui.tabs

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.veltanix.manager.features.app_theme.ui.AppColors
import com.veltanix.manager.features.essential_settings.canRenewEssentialPairing
import com.veltanix.manager.features.essential_settings.redux.EssentialSettingsAction
import com.veltanix.manager.features.essential_settings.redux.EssentialSettingsState
import com.veltanix.manager.features.essential_usb.EssentialRemoteState
import com.veltanix.manager.features.essential_usb.firstVisibleLedColor
import com.veltanix.manager.ui_components.PhaseIcon
import com.veltanix.manager.ui_components.buttons.PhaseButton
import com.veltanix.manager.ui_components.containers.PhaseContainer
import com.veltanix.manager.ui_components.dashboard.DashboardSerialText
import com.veltanix.manager.ui_components.layouts.BoxWithConstraints
import com.veltanix.manager.ui_components.layouts.PhaseVerticalScrollbar
import com.veltanix.manager.ui_components.layouts.defaultScrollbarPadding
import com.veltanix.manager.ui_components.phase.pairing.PairingRemoteInfo
import com.veltanix.manager.ui_components.phase.pairing.PairingRemoteInformationView
import com.veltanix.manager.ui_components.phase.receiver.EssentialReceiver2DView
import com.veltanix.manager.utils.adaptAsReadableColor
import com.veltanix.manager.utils.circularDualGradient
import com.veltanix.manager.utils.darken
import com.veltanix.manager.utils.painterFromResourcePath
import com.veltanix.phase_manager.resources.Res
import com.veltanix.phase_manager.resources.remote
import com.veltanix.phase_manager.resources.renew_pairing
import com.veltanix.phase_manager.resources.renew_pairing_tooltip
import com.veltanix.phase_manager.resources.settings_tab_remote_pairing_description
import com.veltanix.phase_manager.resources.settings_tab_remote_pairing_receiver_serial
import com.veltanix.phase_manager.resources.settings_tab_remote_pairing_title
import com.veltanix.phase_manager.resources.settings_tab_remote_pairing_unconnected_remote
import com.veltanix.sdk.product.essential.DeckId
import kotlin.ranges.coerceIn
import org.jetbrains.compose.resources.stringResource

@Composable
fun EssentialPairingRemoteTabContent(
    state: EssentialSettingsState,
    dispatch: (EssentialSettingsAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // An undocked remote becomes null here. It then gets the default accent, shows as an empty
    // info slot, and counts as not connected when renewal is checked.
    val dockedLeftRemote = state.leftRemote?.takeIf { it.isDocked }
    val dockedRightRemote = state.rightRemote?.takeIf { it.isDocked }
    // Falls back to the theme primary color when the remote is absent or firstVisibleLedColor
    // returns null.
    val leftAccent = dockedLeftRemote?.firstVisibleLedColor() ?: MaterialTheme.colorScheme.primary
    val rightAccent = dockedRightRemote?.firstVisibleLedColor() ?: MaterialTheme.colorScheme.primary
    // Held at the outer Box level so the sibling scrollbar below can read the same state as the
    // scrolling Column.
    val scrollState = rememberScrollState()

    Box(modifier = modifier.fillMaxSize()) {
        Column(
            modifier =
                Modifier
                    .padding(horizontal = 32.dp)
                    .fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Spacer(modifier = Modifier.height(16.dp))

            BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                // The scale is the smallest of three ratios, clamped to 0.62..1.55. The third
                // ratio sizes the 320-dp visual row to the height left after 240. At 1200 by 700
                // dp the ratios are 1.5, 1.25 and 1.4375, giving 1.25. At 500 by 400 they are
                // 0.625, 0.714 and 0.5, so the clamp raises 0.5 to 0.62.
                val contentScale = minOf(maxWidth.value / 800f, maxHeight.value / 560f, (maxHeight.value - 240f) / 320f).coerceIn(0.62f, 1.55f)
                Column(
                    modifier = Modifier.verticalScroll(scrollState),
                ) {
                    PairingCard(
                        state = state,
                        dispatch = dispatch,
                        dockedLeftRemote = dockedLeftRemote,
                        dockedRightRemote = dockedRightRemote,
                        leftAccentColor = leftAccent,
                        rightAccentColor = rightAccent,
                        scale = contentScale,
                        containerWidth = this@BoxWithConstraints.maxWidth,
                    )
                }
            }
        }

        // maxValue is above zero only when the content is taller than the viewport, so the
        // scrollbar shows only when there is something to scroll.
        if (scrollState.maxValue > 0) {
            PhaseVerticalScrollbar(
                scrollState = scrollState,
                modifier =
                    Modifier
                        .align(Alignment.CenterEnd)
                        .fillMaxHeight()
                        .padding(defaultScrollbarPadding),
            )
        }
    }
}

/**
 * Builds the container card. The header background blends both accent colors, so the two remotes
 * tint its two sides. The footer holds the scaled visual row, then a row with the serial and the
 * renew button.
 */
@Composable
private fun PairingCard(
    state: EssentialSettingsState,
    dispatch: (EssentialSettingsAction) -> Unit,
    dockedLeftRemote: EssentialRemoteState?,
    dockedRightRemote: EssentialRemoteState?,
    leftAccentColor: Color,
    rightAccentColor: Color,
    scale: Float,
    containerWidth: Dp,
) {
    // The trailing content is the pairing help-link button, shown beside the title and subtitle
    // over the gradient.
    PhaseContainer(
        title = stringResource(Res.string.settings_tab_remote_pairing_title),
        subtitle = stringResource(Res.string.settings_tab_remote_pairing_description),
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(30.dp),
        headerTrailingContent = ComposableSingletonsEssentialPairingRemoteTabContentKt.pairingButton,
        headerBackgroundContent = {
            Box(
                modifier =
                    Modifier
                        .matchParentSize()
                        .circularDualGradient(
                            leftAccentColor.darken(0.5f),
                            rightAccentColor.darken(0.5f),
                            0.2f,
                        ),
            )
        },
        useDivider = true,
        footerContent = {
            HorizontalDivider()
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(320.dp * scale),
            ) {
                // The surrounding Box is 320 dp times scale tall, the same base height used when
                // deriving contentScale. The info width comes from the full container width, not
                // from this Box.
                EssentialPairingVisualRow(
                    leftRemote = dockedLeftRemote,
                    rightRemote = dockedRightRemote,
                    scale = scale,
                    infoContentWidth = pairingInfoContentWidth(containerWidth, scale),
                    modifier = Modifier.fillMaxSize(),
                )
            }
            Spacer(modifier = Modifier.height(8.dp))
            val canRenewPairing =
                canRenewEssentialPairing(
                    isReceiverConnected = state.isReceiverAvailable,
                    isLeftDocked = dockedLeftRemote != null,
                    isRightDocked = dockedRightRemote != null,
                    isRenewing = state.isPairingLoading,
                )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This weighted Box and the weighted Spacer after the button split the leftover
                // width evenly, which keeps the button centered. The offset moves the serial text
                // down without changing layout.
                Box(
                    modifier =
                        Modifier
                            .weight(1f)
                            .offset(y = 14.dp)
                            .padding(end = 16.dp),
                ) {
                    // With no receiver, or a blank serial, the Box stays empty but keeps its
                    // weighted width, so the button does not move.
                    state.receiver?.serialNumber
                        ?.takeIf { it.isNotBlank() }
                        ?.let { serial ->
                            DashboardSerialText(
                                serial = serial,
                                labelRes = Res.string.settings_tab_remote_pairing_receiver_serial,
                            )
                        }
                }
                // canRenewPairing combines receiver availability, whether each remote is docked,
                // and the loading flag; it both enables the button and tints its icon. The button
                // scale is clamped more tightly, to 0.9075..1.2, than the rest of the card.
                // Modifier.scale changes only drawing, so the button keeps its 30-dp layout
                // height. The click lambda is remembered per dispatch, so recomposition does not
                // create a new one.
                PhaseButton(
                    text = stringResource(Res.string.renew_pairing),
                    modifier =
                        Modifier
                            .height(30.dp)
                            .scale(scale.coerceIn(0.9075f, 1.2f)),
                    enabled = canRenewPairing,
                    leadingIcon = {
                        if (!state.isPairingLoading) {
                            // While pairing is loading, a spinner replaces the icon in the same
                            // 19-dp slot.
                            Image(
                                painter = painterFromResourcePath(PhaseIcon.PAIRING.path),
                                contentDescription = "Pairing icon",
                                modifier = Modifier.size(19.dp),
                                colorFilter = if (canRenewPairing) null else ColorFilter.tint(AppColors.grayLight),
                            )
                        } else {
                            CircularProgressIndicator(
                                modifier =
                                    Modifier
                                        .size(19.dp),
                                color = AppColors.grayLight.darken(0.2f),
                                strokeWidth = 2.dp,
                            )
                        }
                    },
                    tooltip = stringResource(Res.string.renew_pairing_tooltip),
                    colors =
                        ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.primary.darken(),
                        ),
                    onClick = remember(dispatch) { { dispatch(EssentialSettingsAction.RequestRenewPairing) } },
                )
                Spacer(Modifier.weight(1f))
            }
        },
    )
}

/**
 * Lays out a symmetric row: left info, arrow, receiver, arrow, right info. Gaps and sizes scale
 * with the scale argument.
 */
@Composable
private fun EssentialPairingVisualRow(
    leftRemote: EssentialRemoteState?,
    rightRemote: EssentialRemoteState?,
    scale: Float,
    infoContentWidth: Dp,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxSize().padding(horizontal = 6.dp * scale),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f, fill = false) gives each info view at most an equal share of the leftover
        // width but lets it be narrower. Both views get the same contentWidth, so the two sides
        // match.
        PairingRemoteInformationView(
            info = leftRemote.toPairingRemoteInfo(),
            isLeftAligned = true,
            scale = scale,
            modifier = Modifier.weight(1f, fill = false),
            contentWidth = infoContentWidth,
        )
        Spacer(modifier = Modifier.width(4.dp * scale))
        Image(
            painter = painterFromResourcePath(PhaseIcon.ARROW_RIGHT_FILLED.path),
            contentDescription = "Arrow right",
            modifier =
                Modifier
                    .width(12.dp * scale),
        )
        Spacer(modifier = Modifier.width(4.dp * scale))
        // The receiver drawing gets the docked states, which may be null, for both sides. Its
        // offset moves it down without changing the row's layout.
        EssentialReceiver2DView(
            leftRemote = leftRemote,
            rightRemote = rightRemote,
            modifier =
                Modifier
                    .size(155.dp * scale, 260.dp * scale)
                    .offset(y = 8.dp * scale),
        )
        Spacer(modifier = Modifier.width(4.dp * scale))
        Image(
            painter = painterFromResourcePath(PhaseIcon.ARROW_LEFT_FILLED.path),
            contentDescription = "Arrow left",
            modifier =
                Modifier
                    .width(12.dp * scale),
        )
        Spacer(modifier = Modifier.width(4.dp * scale))
        PairingRemoteInformationView(
            info = rightRemote.toPairingRemoteInfo(),
            isLeftAligned = false,
            scale = scale,
            modifier = Modifier.weight(1f, fill = false),
            contentWidth = infoContentWidth,
        )
    }
}

// Width left for each remote info block once paddings, arrows and the receiver are taken out.
private fun pairingInfoContentWidth(
    containerWidth: Dp,
    scale: Float,
): Dp {
    // Worked example at scale 0.62 and width 500 dp. Middle spacers take 7.44 and the receiver
    // 120.9, leaving 311.66 after the 60 of padding. Halved and minus 28, that is about 127.8,
    // inside the range. At 800 dp and scale 1 the result is 238.5, which is clamped to 200.
    val innerPadding = 30.dp * 2
    val middleSpacers = 12.dp * scale
    val receiverWidth = (195f * scale).dp
    val availableEach = ((containerWidth - innerPadding - middleSpacers - receiverWidth) / 2) - 28.dp
    return availableEach.coerceIn(96.dp, 200.dp)
}

/**
 * Turns a nullable remote into display data, or null for no remote. The LED-based color and the
 * deck label are used only when the remote is paired. An unpaired remote shows in light gray with
 * the unconnected text and the disconnected-radio icon. A missing serial shows as "Unknown".
 */
@Composable
private fun EssentialRemoteState?.toPairingRemoteInfo(): PairingRemoteInfo? {
    val remote = this ?: return null
    // Both the LED color and the primary fallback go through adaptAsReadableColor. The fallback is
    // used when no LED color is returned.
    val pairedColor = remote.firstVisibleLedColor()?.adaptAsReadableColor() ?: MaterialTheme.colorScheme.primary.adaptAsReadableColor()
    val contextColor = if (remote.isPaired) pairedColor else AppColors.grayLight
    val contextText: String =
        if (remote.isPaired) {
            "${stringResource(Res.string.remote)} ${remote.deck.displayName()}"
        } else {
            stringResource(Res.string.settings_tab_remote_pairing_unconnected_remote)
        }
    return PairingRemoteInfo(
        context = contextText,
        deviceId = remote.serialNumber ?: "Unknown",
        icon = if (remote.isPaired) PhaseIcon.CONNECTED_RADIO else PhaseIcon.DISCONNECTED_RADIO,
        contextColor = contextColor,
    )
}

/**
 * The when has no else branch. It compiles only while A and B cover every DeckId, so a new deck
 * value must be added here.
 */
private fun DeckId.displayName(): String =
    when (this) {
        DeckId.A -> "A"
        DeckId.B -> "B"
    }
