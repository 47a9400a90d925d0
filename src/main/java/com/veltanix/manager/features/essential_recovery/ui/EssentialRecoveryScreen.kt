/*
 * Renders the recovery screen as one fixed-size column driven entirely by the
 * EssentialRecoveryState it receives. A progress ring, a title, a subtitle, a help button and one
 * action button all read their look and text from that state. The screen holds no state of its
 * own. Recovery work is started only by sending StartRepair through dispatch, and a failed repair
 * is handed to the caller through onRestartApp, so the host supplies both the state stream and the
 * restart behaviour.
 */
package com.veltanix.manager.features.essential_recovery.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veltanix.manager.features.app_theme.ui.AppColors
import com.veltanix.manager.features.essential_recovery.redux.EssentialRecoveryAction
import com.veltanix.manager.features.essential_recovery.redux.EssentialRecoveryAction.StartRepair
import com.veltanix.manager.features.essential_recovery.redux.EssentialRecoveryState
import com.veltanix.manager.features.essential_recovery.redux.EssentialRecoveryState.BootloaderModeDetected
import com.veltanix.manager.features.essential_recovery.redux.EssentialRecoveryState.RepairFailed
import com.veltanix.manager.features.essential_recovery.redux.EssentialRecoveryState.Repairing
import com.veltanix.manager.ui_components.buttons.HelpCenterButton
import com.veltanix.manager.ui_components.buttons.PhaseButton
import com.veltanix.manager.ui_components.loaders.PhaseCircularProgressIndicator
import com.veltanix.phase_manager.resources.Res
import com.veltanix.phase_manager.resources.bootloader_reboot_app_action_button
import com.veltanix.phase_manager.resources.bootloader_resolve_issue_action_button
import org.jetbrains.compose.resources.stringResource

/**
 * Recomposes whenever the caller passes a new state, so every branch below is re-evaluated from
 * that one value. dispatch and onRestartApp are only invoked from the action button's click
 * handler.
 */
@Composable
fun EssentialRecoveryScreen(
    state: EssentialRecoveryState,
    dispatch: (EssentialRecoveryAction) -> Unit,
    onRestartApp: () -> Unit,
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.size(380.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Only Repairing shows real progress, using the primary colour and state.progression.
            // Every other state, including BootloaderModeDetected and RepairFailed, gets
            // AppColors.red and a fixed -1.0f.
            PhaseCircularProgressIndicator(
                color = when (state) {
                    is Repairing -> MaterialTheme.colorScheme.primary
                    else -> AppColors.red
                },
                progress = when (state) {
                    is Repairing -> state.progression
                    else -> -1.0f
                },
                showContent = true,
            ) {
                Icon(
                    imageVector = Icons.Default.Build,
                    contentDescription = null,
                )
            }

            // Title and subtitle are resource keys carried by the state itself, so each state
            // variant decides its own wording without any branching here.
            Text(
                text = stringResource(state.title),
                fontSize = 18.sp,
                fontWeight = FontWeight(400),
                textAlign = TextAlign.Center,
                lineHeight = 25.2.sp,
            )

            Spacer(Modifier.height(20.dp))

            Text(
                text = stringResource(state.subtitle),
                color = AppColors.grayLight,
                fontSize = 13.sp,
                fontWeight = FontWeight(400),
                textAlign = TextAlign.Center,
                lineHeight = 18.sp,
            )

            Spacer(Modifier.height(20.dp))

            // The help button and its target are identical in every state, so support stays
            // reachable even while a repair is running.
            HelpCenterButton("https://support.vendor.example/support/tickets/new?utm_medium=referral&utm_source=devicemanager&utm_campaign=recovery_screen&utm_content=dfu_mode")

            Spacer(Modifier.height(28.dp))

            // The check is computed once and reused for the label, the enabled flag and the click
            // branch, so all three always agree within a single composition.
            val isRepairFailed = state is RepairFailed
            PhaseButton(
                text = stringResource(
                    when {
                        isRepairFailed -> Res.string.bootloader_reboot_app_action_button
                        else -> Res.string.bootloader_resolve_issue_action_button
                    }
                ),
                modifier = Modifier
                    .height(36.dp)
                    .width(200.dp),
                enabled = state is BootloaderModeDetected || isRepairFailed,
                colors = ButtonDefaults.buttonColors(
                    containerColor = AppColors.green
                ),
                onClick = {
                    when {
                        // After a failure the button leaves the repair flow and asks the host to
                        // restart the app. Because of the enabled rule, the StartRepair branch is
                        // only reachable from BootloaderModeDetected.
                        isRepairFailed -> onRestartApp()
                        else -> dispatch(StartRepair)
                    }
                }
            )
        }
    }
}
