/*
 * Renders the calibration panel of the settings screen from an EssentialSettingsState and sends
 * user actions back through dispatch. CalibrationTabContent works out the start blocker, which
 * depends on receiver availability, the two remotes and the receiver's firmware major version, and
 * the remotes to settle. It also converts calibrationState into an EssentialCalibrationOutcome.
 * That one outcome drives both the stepper phase and the body shown below it, so the two always
 * agree. Each body composable builds on shared text, card and button helpers. Every button leads
 * to one of only two actions: StartCalibration for start and retry, and ResetCalibration for close
 * and cancel.
 */
package com.veltanix.manager.features.essential_settings.ui.tabs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.veltanix.manager.features.app_theme.ui.AppColors
import com.veltanix.manager.features.essential_calibration.EssentialDeckProgress
import com.veltanix.manager.features.essential_settings.essentialCalibrationBlocker
import com.veltanix.manager.features.essential_settings.firmwareMajorOrNull
import com.veltanix.manager.features.essential_settings.isCalibrationJudgedPerDeck
import com.veltanix.manager.features.essential_settings.settlingRemotesAtStart
import com.veltanix.manager.features.essential_settings.redux.EssentialSettingsAction
import com.veltanix.manager.features.essential_settings.redux.EssentialSettingsState
import com.veltanix.manager.features.essential_usb.firmwareVersionOrNull
import com.veltanix.manager.product.phaseessential.resources.PhaseEssentialRes
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_completed_description
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_completed_description_single_remote
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_completed_title
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_error_prefix
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_failed_title
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_partial_title
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_remote_calibrated
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_remote_correction
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_remote_failed
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_remote_previous_kept
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_remote_settling_advice
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_remote_settling_keep_stopped
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_start_button
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_start_instructions
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_start_title
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_step_before_starting
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_step_completed
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_step_error
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_step_in_progress
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_step_partially_completed
import com.veltanix.manager.ui_components.CalibrationStepper
import com.veltanix.manager.ui_components.CalibrationStepperLabels
import com.veltanix.manager.ui_components.CalibrationStepperPhase
import com.veltanix.manager.ui_components.buttons.PhaseButton
import com.veltanix.manager.ui_components.buttons.PhaseOutlinedButton
import com.veltanix.manager.ui_components.containers.PhaseContainer
import com.veltanix.manager.ui_components.loaders.PhaseCircularProgressIndicator
import com.veltanix.manager.utils.darken
import com.veltanix.phase_manager.resources.Inter_Regular
import com.veltanix.phase_manager.resources.Poppins_Regular
import com.veltanix.phase_manager.resources.Res
import com.veltanix.phase_manager.resources.cancel
import com.veltanix.phase_manager.resources.close
import com.veltanix.phase_manager.resources.retry
import com.veltanix.sdk.product.essential.DeckId

import kotlinx.collections.immutable.persistentListOf

import org.jetbrains.compose.resources.Font
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * The red from AppColors passed through darken(0.1f). Failed and run-failed titles and failed
 * remote lines all use it, so they share one shade.
 */
private val ERROR_COLOR = AppColors.red.darken(0.1f)

/**
 * The calibration tab: the stepper showing where the run stands, above the body matching the stepper's
 * phase. A finished run stays on screen until the user dismisses it, which resets the calibration.
 */
@Composable
fun CalibrationTabContent(
    state: EssentialSettingsState,
    dispatch: (EssentialSettingsAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Left comes first, then right. The blocker check and the settling check both read this same
    // list.
    val remotes = listOf(state.leftRemote, state.rightRemote)
    // Stays null when there is no receiver, when the receiver reports no firmware version, or when
    // firmwareMajorOrNull cannot get a major from that version.
    val firmwareMajor = state.receiver?.firmwareVersionOrNull?.firmwareMajorOrNull()
    // This flag only feeds the blocker check below, so the firmware version changes which tooltip
    // can appear, not which body is drawn.
    val perDeckJudging = isCalibrationJudgedPerDeck(firmwareMajor)
    // Why calibration can't be started right now, shown as the Start/Retry tooltip.
    val disabledTooltip = essentialCalibrationBlocker(
        state.isReceiverAvailable,
        remotes,
        perDeckJudging,
    )?.let { stringResource(it) }
    // Remotes to settle before the run; only looked at when nothing else blocks the start.
    val settlingRemotes = settlingRemotesAtStart(disabledTooltip == null, remotes)
    // Keyed on calibrationState alone, so toOutcome reruns only when that value changes. Other
    // state changes, such as receiver availability, reuse the cached outcome. This holds only
    // while toOutcome reads nothing else from the state.
    val outcome = remember(state.calibrationState) { state.calibrationState.toOutcome() }

    // Used for both the start button and every retry button, so a retry is just a fresh
    // StartCalibration.
    val onStart = { dispatch(EssentialSettingsAction.StartCalibration) }
    // Close on a completed or partial result and cancel on a failure all dispatch this. That is
    // how a finished result leaves the screen.
    val onReset = { dispatch(EssentialSettingsAction.ResetCalibration) }
    PhaseContainer(
        modifier = modifier.fillMaxWidth(),
        paddingValues = PaddingValues(horizontal = 30.dp, vertical = 28.dp),
    ) {
        // The phase comes from the same outcome as the body below, so the stepper can never show a
        // phase that the body contradicts.
        CalibrationStepper(
            phase = outcome.toStepperPhase(),
            labels = CalibrationStepperLabels(
                beforeStarting = PhaseEssentialRes.string.essential_settings_calibration_step_before_starting,
                inProgress = PhaseEssentialRes.string.essential_settings_calibration_step_in_progress,
                completed = PhaseEssentialRes.string.essential_settings_calibration_step_completed,
                partiallyCompleted = PhaseEssentialRes.string.essential_settings_calibration_step_partially_completed,
                error = PhaseEssentialRes.string.essential_settings_calibration_step_error,
            ),
        )
        // Equal 30dp gaps above and below the divider separate the stepper from the body.
        Spacer(modifier = Modifier.height(30.dp))
        HorizontalDivider(color = AppColors.grayDarkLight)
        Spacer(modifier = Modifier.height(30.dp))
        // Even the shortest body (the start screen) holds a minimum height, so that swapping the content
        // moves neither the stepper above nor the panel below as much.
        Box(
            modifier = Modifier.fillMaxWidth().heightIn(min = 250.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Each outcome type gets exactly one body. Completed gets no tooltip because it has no
            // retry button. Partial, Failed and RunFailed pass the tooltip so their retry is
            // disabled under the same conditions as the start button. A new outcome type needs a
            // branch here and in toStepperPhase.
            when (outcome) {
                // BeforeStarting is matched by equality rather than a type check, because it is
                // compared as a single value.
                EssentialCalibrationOutcome.BeforeStarting -> CalibrationStartContent(
                    tooltip = disabledTooltip,
                    settlingAtStart = settlingRemotes,
                    onStart = onStart,
                )
                is EssentialCalibrationOutcome.InProgress -> CalibrationProgressContent(
                    remotes = outcome.remotes,
                    settling = outcome.settling,
                )
                is EssentialCalibrationOutcome.Completed -> CalibrationCompletedContent(
                    completed = outcome,
                    onClose = onReset,
                )
                is EssentialCalibrationOutcome.Partial -> CalibrationPartialContent(
                    partial = outcome,
                    tooltip = disabledTooltip,
                    onClose = onReset,
                    onRetry = onStart,
                )
                is EssentialCalibrationOutcome.Failed -> CalibrationFailedContent(
                    failed = outcome,
                    tooltip = disabledTooltip,
                    onCancel = onReset,
                    onRetry = onStart,
                )
                is EssentialCalibrationOutcome.RunFailed -> CalibrationRunFailedContent(
                    failed = outcome,
                    tooltip = disabledTooltip,
                    onCancel = onReset,
                    onRetry = onStart,
                )
            }
        }
    }
}

/**
 * The outcome keeps two kinds of failure apart: remotes that failed and a run that failed. The
 * stepper shows both as Failed and tells them apart only in the body. Partial maps to
 * PartiallyCompleted.
 */
private fun EssentialCalibrationOutcome.toStepperPhase(): CalibrationStepperPhase = when (this) {
    EssentialCalibrationOutcome.BeforeStarting -> CalibrationStepperPhase.BeforeStarting
    is EssentialCalibrationOutcome.InProgress -> CalibrationStepperPhase.InProgress
    is EssentialCalibrationOutcome.Completed -> CalibrationStepperPhase.Completed
    is EssentialCalibrationOutcome.Partial -> CalibrationStepperPhase.PartiallyCompleted
    is EssentialCalibrationOutcome.Failed -> CalibrationStepperPhase.Failed
    is EssentialCalibrationOutcome.RunFailed -> CalibrationStepperPhase.Failed
}

/**
 * The idle screen holds a title, the instructions, the start button, and under it any remotes that
 * must be settled first.
 */
@Composable
private fun CalibrationStartContent(
    tooltip: String?,
    settlingAtStart: List<DeckId>,
    onStart: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CalibrationTitle(title = stringResource(PhaseEssentialRes.string.essential_settings_calibration_start_title))
        Spacer(modifier = Modifier.height(24.dp))
        CalibrationBody(body = stringResource(PhaseEssentialRes.string.essential_settings_calibration_start_instructions))
        Spacer(modifier = Modifier.height(24.dp))
        // Enabled exactly when no blocker was found. When one was, the same string becomes the
        // tooltip that explains why the button is disabled.
        PhaseButton(
            labelResId = PhaseEssentialRes.string.essential_settings_calibration_start_button,
            modifier = Modifier.height(36.dp),
            enabled = tooltip == null,
            disabledTooltip = tooltip,
            contentPadding = PaddingValues(horizontal = 34.dp),
            onClick = onStart,
        )
        Spacer(modifier = Modifier.height(16.dp))
        // Comes after the button, so the settling notice sits below the action it affects.
        SettlingAtStartLines(settlingAtStart = settlingAtStart)
    }
}

/**
 * Shown while a run is in progress. The dials come first, then one orange line for each deck that
 * must be kept stopped.
 */
@Composable
private fun CalibrationProgressContent(
    remotes: List<ProgressingRemote>,
    settling: List<DeckId>,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        RemoteCalibrationDials(remotes = remotes)
        // The gap is added only when settling lines follow, so the dials get no trailing space
        // otherwise.
        if (settling.isNotEmpty()) Spacer(modifier = Modifier.height(24.dp))
        // One line per deck, each with that deck's remote name in the keep-stopped message.
        settling.forEach { deck ->
            RemoteResultLine(
                text = stringResource(
                    PhaseEssentialRes.string.essential_settings_calibration_remote_settling_keep_stopped,
                    stringResource(deck.remoteName()),
                ),
                color = AppColors.orange,
            )
        }
    }
}

/**
 * One dial per remote Essential reports progress for — one large dial for a single remote, smaller ones
 * side by side otherwise.
 */
@Composable
private fun RemoteCalibrationDials(remotes: List<ProgressingRemote>) {
    // Handles an empty list before the Row, so the sizing below only ever sees one or more
    // remotes.
    if (remotes.isEmpty()) {
        // No remote reports progress: a single spinner without a deck name.
        PhaseCircularProgressIndicator(
            color = MaterialTheme.colorScheme.primary,
            progress = null,
            modifier = Modifier.size(100.dp),
        )
        return
    }
    // A single remote gets a 100dp dial and two or more get 84dp dials. For example, with left and
    // right both reporting, the Row holds two 84dp dials spaced 48dp apart.
    val dialSizeDp = if (remotes.size == 1) 100 else 84
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(48.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.Top,
    ) {
        // Dials appear in list order, so the left remote is drawn first whenever the outcome lists
        // it first.
        remotes.forEach { progressingRemote ->
            RemoteCalibrationDial(remote = progressingRemote, dialSizeDp = dialSizeDp)
        }
    }
}

@Composable
private fun RemoteCalibrationDial(
    remote: ProgressingRemote,
    dialSizeDp: Int,
) {
    // The 120dp minimum width keeps a column from shrinking to its short label, so dials next to
    // each other keep a steady spacing.
    Column(
        modifier = Modifier.widthIn(min = 120.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A full ring once the deck reports it has stopped.
        PhaseCircularProgressIndicator(
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.size(dialSizeDp.dp),
            progress = 1f.takeIf { remote.progress == EssentialDeckProgress.STOPPED },
        )
        // Under the dial, the remote's name in white and then its current progress label in gray.
        Spacer(modifier = Modifier.height(10.dp))
        Text(
            text = stringResource(remote.deck.remoteName()),
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.W500,
            textAlign = TextAlign.Center,
        )
        Spacer(modifier = Modifier.height(4.dp))
        // The gray label takes its text from the progress value itself, so each
        // EssentialDeckProgress value has its own label resource.
        Text(
            text = stringResource(remote.progress.label()),
            color = AppColors.gray,
            fontSize = 12.sp,
            fontWeight = FontWeight.W400,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun CalibrationCompletedContent(
    completed: EssentialCalibrationOutcome.Completed,
    onClose: () -> Unit,
) {
    // The single-remote wording is used only when exactly one remote was calibrated. For example,
    // both remotes calibrated gives size 2 and the general description, and zero would also get
    // the general one.
    val description = if (completed.calibrated.size == 1) {
        PhaseEssentialRes.string.essential_settings_calibration_completed_description_single_remote
    } else {
        PhaseEssentialRes.string.essential_settings_calibration_completed_description
    }
    // A green card marks full success. Partial uses the same card in orange.
    CalibrationResultCard(accentColor = AppColors.green) {
        CalibrationTitle(title = stringResource(PhaseEssentialRes.string.essential_settings_calibration_completed_title))
        Spacer(modifier = Modifier.height(10.dp))
        CalibrationBody(body = stringResource(description))
        Spacer(modifier = Modifier.height(14.dp))
        // A completed result carries no failures, so only calibrated and skipped lines can appear.
        RemoteResultLines(
            calibrated = completed.calibrated,
            failed = emptyList(),
            skipped = completed.skipped,
        )
        Spacer(modifier = Modifier.height(18.dp))
        // Close is the only button because there is nothing to retry. It resets the calibration
        // like every other dismiss.
        PhaseOutlinedButton(
            label = stringResource(Res.string.close),
            modifier = Modifier.height(36.dp),
            contentPadding = PaddingValues(horizontal = 38.dp),
            onClick = onClose,
        )
    }
}

@Composable
private fun CalibrationPartialContent(
    partial: EssentialCalibrationOutcome.Partial,
    tooltip: String?,
    onClose: () -> Unit,
    onRetry: () -> Unit,
) {
    // The orange card holds calibrated, failed and skipped lines together, followed by the fixes
    // for the failed remotes.
    CalibrationResultCard(accentColor = AppColors.orange) {
        CalibrationTitle(title = stringResource(PhaseEssentialRes.string.essential_settings_calibration_partial_title))
        Spacer(modifier = Modifier.height(14.dp))
        RemoteResultLines(
            calibrated = partial.calibrated,
            failed = partial.failed,
            skipped = partial.skipped,
        )
        // The fixes come only from the failed remotes. If they give no remedies, CalibrationFixes
        // draws nothing, not even its spacer.
        CalibrationFixes(fixes = partial.failed.fixes())
        Spacer(modifier = Modifier.height(18.dp))
        CalibrationResultButtons(
            dismissLabel = stringResource(Res.string.close),
            tooltip = tooltip,
            onDismiss = onClose,
            onRetry = onRetry,
        )
    }
}

@Composable
private fun CalibrationFailedContent(
    failed: EssentialCalibrationOutcome.Failed,
    tooltip: String?,
    onCancel: () -> Unit,
    onRetry: () -> Unit,
) {
    // Unlike completed and partial results, a full failure has no accent card: a plain column with
    // a red title.
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CalibrationTitle(
            title = stringResource(PhaseEssentialRes.string.essential_settings_calibration_failed_title),
            color = ERROR_COLOR,
        )
        Spacer(modifier = Modifier.height(14.dp))
        // No remote was calibrated in this outcome, so only failed and skipped lines appear.
        RemoteResultLines(
            calibrated = emptyList(),
            failed = failed.failed,
            skipped = failed.skipped,
        )
        CalibrationFixes(fixes = failed.failed.fixes())
        Spacer(modifier = Modifier.height(24.dp))
        // Labelled Cancel here instead of Close, but it dispatches the same reset.
        CalibrationResultButtons(
            dismissLabel = stringResource(Res.string.cancel),
            tooltip = tooltip,
            onDismiss = onCancel,
            onRetry = onRetry,
        )
    }
}

/**
 * The run itself failed: the error message as the title, any details below it, and the same buttons as
 * a failed attempt.
 */
@Composable
private fun CalibrationRunFailedContent(
    failed: EssentialCalibrationOutcome.RunFailed,
    tooltip: String?,
    onCancel: () -> Unit,
    onRetry: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The error-prefix format wraps the run's own message resource, so the message becomes
        // part of the title.
        CalibrationTitle(
            title = stringResource(
                PhaseEssentialRes.string.essential_settings_calibration_error_prefix,
                stringResource(failed.message),
            ),
            color = ERROR_COLOR,
        )
        // The details block, and the gap before it, appear only when the failure has details.
        if (failed.details.isNotEmpty()) {
            Spacer(modifier = Modifier.height(24.dp))
            // Each detail resource becomes its own centred body paragraph.
            failed.details.forEach { detail -> CalibrationBody(body = stringResource(detail)) }
        }
        Spacer(modifier = Modifier.height(24.dp))
        CalibrationResultButtons(
            dismissLabel = stringResource(Res.string.cancel),
            tooltip = tooltip,
            onDismiss = onCancel,
            onRetry = onRetry,
        )
    }
}

/**
 * One line per involved remote, naming what happened to it: calibrated, failed (with the reason and,
 * where it applies, that the previous calibration was kept) or skipped.
 */
@Composable
private fun RemoteResultLines(
    calibrated: List<CalibratedRemote>,
    failed: List<FailedRemote>,
    skipped: List<SkippedRemote>,
) {
    // Lines appear in a fixed order: calibrated, then failed, then the previous-calibration-kept
    // notes for failed remotes that keep it, then skipped. A remote that failed but kept its
    // earlier calibration therefore has two lines.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        calibrated.forEach { remote ->
            RemoteResultLine(text = remote.lineText())
        }
        // Each failed line joins the remote's name and its failure reason into one message and
        // shows it in the error colour.
        failed.forEach { remote ->
            RemoteResultLine(
                text = stringResource(
                    PhaseEssentialRes.string.essential_settings_calibration_remote_failed,
                    stringResource(remote.deck.remoteName()),
                    stringResource(remote.failure.reason()),
                ),
                color = ERROR_COLOR,
            )
        }
        // Failed remotes that still carry their earlier calibration say so.
        failed.filter { it.keepsPreviousCalibration }.forEach { remote ->
            RemoteResultLine(
                text = stringResource(
                    PhaseEssentialRes.string.essential_settings_calibration_remote_previous_kept,
                    stringResource(remote.deck.remoteName()),
                ),
                color = AppColors.grayLight,
            )
        }
        // Each skipped remote chooses its own format resource through line(). Remotes that were
        // spun are orange and the others are light gray.
        skipped.forEach { remote ->
            RemoteResultLine(
                text = stringResource(
                    remote.line(),
                    stringResource(remote.deck.remoteName()),
                ),
                color = if (remote.wasSpun) AppColors.orange else AppColors.grayLight,
            )
        }
    }
}

/** The line for a calibrated remote, with its correction when there is one worth printing. */
@Composable
private fun CalibratedRemote.lineText(): String {
    // The remote's display name goes into whichever format is chosen below.
    val name = stringResource(deck.remoteName())
    // Null means no correction worth showing, and that picks the plain calibrated line.
    val correction = printableCorrection()
    // When there is a correction, the line uses the correction format with the value run through
    // formatSignedPercent. Otherwise it only states that the remote was calibrated.
    return if (correction != null) {
        stringResource(
            PhaseEssentialRes.string.essential_settings_calibration_remote_correction,
            name,
            correction.formatSignedPercent(),
        )
    } else {
        stringResource(
            PhaseEssentialRes.string.essential_settings_calibration_remote_calibrated,
            name,
        )
    }
}

/**
 * Remedies listed under a partial or failed result. Omitted when no remote has anything actionable to say.
 */
@Composable
private fun CalibrationFixes(fixes: List<StringResource>) {
    // Returning early skips the spacer too, so an empty list leaves no gap before the buttons.
    if (fixes.isEmpty()) return
    // The 10dp spacer sits before the fixes, so it only exists together with them.
    Spacer(modifier = Modifier.height(10.dp))
    fixes.forEach { fix -> CalibrationBody(body = stringResource(fix)) }
}

/**
 * Title text for every body: centred Poppins at 15sp. It is white unless a caller passes the error
 * colour.
 */
@Composable
private fun CalibrationTitle(
    title: String,
    color: Color = Color.White,
) {
    Text(
        text = title,
        modifier = Modifier.fillMaxWidth(),
        color = color,
        fontSize = 15.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily(Font(Res.font.Poppins_Regular)),
        textAlign = TextAlign.Center,
        lineHeight = 21.sp,
    )
}

/**
 * Body text: light gray Inter at 13sp, centred across the full width.
 */
@Composable
private fun CalibrationBody(body: String) {
    Text(
        text = body,
        modifier = Modifier.fillMaxWidth(),
        color = AppColors.grayLight,
        fontSize = 13.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily(Font(Res.font.Inter_Regular)),
        textAlign = TextAlign.Center,
    )
}

/** A finished-run card in the status colour (green = completed, orange = partial). */
@Composable
private fun CalibrationResultCard(
    accentColor: Color,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The border gets two versions of the accent colour, at alpha 0.8 and 0.35. The content lambda
    // runs inside the container, which centres it horizontally.
    PhaseContainer(
        modifier = Modifier.fillMaxWidth(),
        paddingValues = PaddingValues(24.dp),
        borderWidth = 2.dp,
        borderColors = persistentListOf(
            accentColor.copy(alpha = 0.8f),
            accentColor.copy(alpha = 0.35f),
        ),
        horizontalAlignment = Alignment.CenterHorizontally,
        content = content,
    )
}

/**
 * Dismiss (neutral outline) next to retry (primary) — retry stays disabled, with the tooltip, while
 * calibration is blocked.
 */
@Composable
private fun CalibrationResultButtons(
    dismissLabel: String,
    tooltip: String?,
    onDismiss: () -> Unit,
    onRetry: () -> Unit,
) {
    // The dismiss button is always enabled, so a blocked calibration can still be dismissed. Only
    // the retry button depends on the tooltip.
    Row(
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Shows the caller's label, Close or Cancel, and runs the caller's reset action.
        PhaseOutlinedButton(
            label = dismissLabel,
            modifier = Modifier.height(36.dp),
            contentPadding = PaddingValues(horizontal = 30.dp),
            onClick = onDismiss,
        )
        // Disabled exactly when a blocker string exists, and that string is shown as its tooltip,
        // the same rule as the start button.
        PhaseButton(
            labelResId = Res.string.retry,
            modifier = Modifier.height(36.dp),
            enabled = tooltip == null,
            disabledTooltip = tooltip,
            contentPadding = PaddingValues(horizontal = 30.dp),
            onClick = onRetry,
        )
    }
}

/**
 * The known-at-start notice for remotes to settle. Invisible, semantics-free lines for every deck are
 * laid out underneath to reserve room, so the visible lines appearing does not move the panel as much.
 */
@Composable
private fun SettlingAtStartLines(settlingAtStart: List<DeckId>) {
    // Box places its children at the same spot, so the hidden lines overlap each other and the
    // visible column. The box takes the size of its largest child.
    Box {
        // Goes over every DeckId entry, not just the settling ones, so the hidden content is the
        // same whichever decks need settling.
        DeckId.entries.forEach { deck ->
            Box(modifier = Modifier.alpha(0f).clearAndSetSemantics {}) {
                // Alpha zero keeps the line from being drawn but still measured, and the empty
                // semantics block keeps screen readers from announcing text nobody can see.
                SettlingAtStartLine(deck)
            }
        }
        // The visible lines for the decks that need settling now, drawn over the hidden ones.
        Column(horizontalAlignment = Alignment.Start) {
            settlingAtStart.forEach { deck -> SettlingAtStartLine(deck) }
        }
    }
}

@Composable
private fun SettlingAtStartLine(deck: DeckId) {
    // Uses the remote-failed format with the settling advice in place of a failure reason, in
    // orange, so it reads like the failure lines after a run.
    RemoteResultLine(
        text = stringResource(
            PhaseEssentialRes.string.essential_settings_calibration_remote_failed,
            stringResource(deck.remoteName()),
            stringResource(PhaseEssentialRes.string.essential_settings_calibration_remote_settling_advice),
        ),
        color = AppColors.orange,
    )
}

@Composable
private fun RemoteResultLine(text: String, color: Color = Color.White) {
    // The shared style for every per-remote line: Inter at 13sp and weight W500, centred. It is
    // white unless the caller passes a status colour.
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth(),
        color = color,
        fontSize = 13.sp,
        fontWeight = FontWeight.W500,
        fontFamily = FontFamily(Font(Res.font.Inter_Regular)),
        textAlign = TextAlign.Center,
    )
}
