/*
 * Renders the setup tab of the Essential settings screen as three stacked sections: DVS signal,
 * remote vinyl speed and remote shutdown time. Each section shows the pending value from state
 * when there is one, and otherwise the confirmed value. Any change the user makes is sent through
 * dispatch as an EssentialSettingsAction, and the state that comes back drives the next render. A
 * section's controls are disabled and dimmed, and its border animates, only after its pending
 * value has stayed set for PENDING_INDICATOR_DELAY. All sections share SetupSectionContainer and
 * rememberDelayedPending to produce this pending look.
 */
package com.veltanix.manager.features.essential_settings.ui.tabs

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veltanix.manager.features.app_theme.ui.AppColors
import com.veltanix.manager.features.essential_settings.EssentialDvsSignal
import com.veltanix.manager.features.essential_settings.EssentialShutdownOption
import com.veltanix.manager.features.essential_settings.essentialShutdownOptions
import com.veltanix.manager.features.essential_settings.nearestShutdownOption
import com.veltanix.manager.features.essential_settings.redux.EssentialSettingsAction
import com.veltanix.manager.features.essential_settings.redux.EssentialSettingsState
import com.veltanix.manager.product.phaseessential.resources.PhaseEssentialRes
import com.veltanix.manager.product.phaseessential.resources.duration_hours
import com.veltanix.manager.product.phaseessential.resources.essential_settings_setup_custom_frequency_error
import com.veltanix.manager.product.phaseessential.resources.essential_settings_setup_custom_frequency_hint
import com.veltanix.manager.product.phaseessential.resources.essential_settings_setup_custom_frequency_label
import com.veltanix.manager.product.phaseessential.resources.essential_settings_setup_dvs_description
import com.veltanix.manager.product.phaseessential.resources.essential_settings_setup_dvs_title
import com.veltanix.manager.product.phaseessential.resources.essential_settings_setup_remote_shutdown_description
import com.veltanix.manager.product.phaseessential.resources.essential_settings_setup_remote_shutdown_title
import com.veltanix.manager.product.phaseessential.resources.essential_settings_setup_remote_speed_description
import com.veltanix.manager.product.phaseessential.resources.essential_settings_setup_remote_speed_title
import com.veltanix.manager.product.phaseessential.resources.essential_settings_speed_33
import com.veltanix.manager.product.phaseessential.resources.essential_settings_speed_45
import com.veltanix.manager.product.phaseessential.resources.essential_settings_speed_78
import com.veltanix.manager.ui_components.PhaseIconTextDropDown
import com.veltanix.manager.ui_components.SteppedSelector
import com.veltanix.manager.ui_components.buttons.PhaseButton
import com.veltanix.manager.ui_components.containers.PhaseContainer
import com.veltanix.manager.ui_components.texts.UnderlinedTextField
import com.veltanix.manager.ui_components.texts.UnderlinedTextFieldUnderlineStyle
import com.veltanix.phase_manager.resources.Res
import com.veltanix.phase_manager.resources.apply
import com.veltanix.phase_manager.resources.duration_minutes
import com.veltanix.sdk.product.essential.parsers.VinylSpeed
import kotlinx.collections.immutable.toImmutableList
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import kotlin.math.abs
import kotlin.math.min
import kotlin.time.Duration.Companion.milliseconds

/**
 * Setup tab content for the Essential settings screen.
 *
 * Contains:
 * 1. DVS Signal (dropdown + custom frequency text field)
 * 2. Remote Speed (dropdown)
 * 3. Remote Shutdown (stepped selector)
 */
@Composable
fun SetupTabContent(
    state: EssentialSettingsState,
    dispatch: (EssentialSettingsAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Receiver availability gates every control in all three sections; each section also disables
    // its own controls while its delayed pending flag is true.
    val enabled = state.isReceiverAvailable

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // DVS Signal
        DvsSignalSection(state = state, enabled = enabled, dispatch = dispatch)

        // Remote Speed
        RemoteSpeedSection(state = state, enabled = enabled, dispatch = dispatch)

        // Remote Shutdown
        RemoteShutdownSection(state = state, enabled = enabled, dispatch = dispatch)
    }
}

/**
 * Shows a dropdown of every EssentialDvsSignal entry. When CUSTOM is displayed, it adds a
 * frequency field and an Apply button that appears only when the entered frequency differs from
 * the applied one.
 */
@Composable
private fun DvsSignalSection(
    state: EssentialSettingsState,
    enabled: Boolean,
    dispatch: (EssentialSettingsAction) -> Unit,
) {
    // The pending choice wins over the confirmed signal, so the dropdown and the CUSTOM block
    // follow the user's selection before the receiver confirms it.
    val displayedDvs = state.pendingDvsSignal ?: state.dvsSignal
    // This flag turns true only if pendingDvsSignal stays non-null for PENDING_INDICATOR_DELAY, so
    // quick round trips never flash the pending styling.
    val isPending = rememberDelayedPending(pending = state.pendingDvsSignal != null)

    SetupSectionContainer(
        title = PhaseEssentialRes.string.essential_settings_setup_dvs_title,
        subTitle = PhaseEssentialRes.string.essential_settings_setup_dvs_description,
        showPending = isPending,
        modifier = Modifier.fillMaxWidth(),
        paddingValues = PaddingValues(start = 32.dp, top = 22.dp, end = 32.dp, bottom = 32.dp),
    ) {
        PhaseIconTextDropDown(
            items = EssentialDvsSignal.entries.toImmutableList(),
            selectedItem = displayedDvs,
            label = { stringResource(it.displayName) },
            modifier = Modifier.width(250.dp),
            isEnabled = enabled && !isPending,
            onNavigateToItem = { newDvs ->
                if (newDvs != displayedDvs) {
                    // Every signal selection carries a frequency; when state has no parsed custom
                    // frequency, 1000f is sent instead.
                    val customFrequencyToSend = state.customFrequency ?: 1000f
                    dispatch(EssentialSettingsAction.SelectDvsSignal(signal = newDvs, customFrequency = customFrequencyToSend))
                }
            },
        )

        // A pending CUSTOM selection already counts here, so the frequency field appears as soon
        // as CUSTOM is picked.
        if (displayedDvs == EssentialDvsSignal.CUSTOM) {
            val customFrequency = state.customFrequency
            // The value is dirty when nothing has been parsed, when CUSTOM is not the applied
            // signal, or when the values differ by at least 0.01. For example, 440.004 against an
            // applied 440.0 differs by 0.004, so the value is not dirty and Apply stays hidden.
            val customFrequencyDirty =
                customFrequency == null ||
                    state.appliedDvsSignal != EssentialDvsSignal.CUSTOM ||
                    !customFrequency.isSameFrequencyAs(state.appliedCustomFrequency)
            // The range is inclusive, so 10 and 10000 can be applied. A dirty value such as 5
            // still shows the Apply button, but the button is disabled.
            val canApply = enabled && customFrequency != null && customFrequency in 10f..10000f

            Spacer(modifier = Modifier.height(26.dp))

            // The field shows the raw text from customFrequencyInput, while dirtiness and Apply
            // use the separate parsed state.customFrequency.
            CustomFrequencyInput(
                value = state.customFrequencyInput,
                enabled = enabled && !isPending,
                onValueChange = { dispatch(EssentialSettingsAction.SetCustomFrequencyInput(it)) },
            )

            AnimatedVisibility(
                visible = customFrequencyDirty,
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Spacer(modifier = Modifier.height(16.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The click handler sends the customFrequency captured in this
                        // composition, and it sends nothing if that value is null.
                        PhaseButton(
                            labelResId = Res.string.apply,
                            modifier = Modifier.height(36.dp),
                            enabled = canApply && !isPending,
                            contentPadding = PaddingValues(horizontal = 34.dp),
                            onClick = {
                                customFrequency?.let { dispatch(EssentialSettingsAction.ApplyCustomFrequency(it)) }
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows a label, a numeric underlined field and a helper line that switches between hint and error
 * text depending on the typed value.
 */
@Composable
private fun CustomFrequencyInput(
    value: String,
    enabled: Boolean,
    onValueChange: (String) -> Unit,
) {
    val frequencyFloat = value.toFloatOrNull()
    // An error shows only when the text parses to a number outside 10..10000. For example, "12000"
    // is an error, while empty text, "." and "1.2.3" all parse to null and show the hint instead.
    val isError = frequencyFloat != null && frequencyFloat !in 10f..10000f

    Column {
        Text(
            text = stringResource(PhaseEssentialRes.string.essential_settings_setup_custom_frequency_label),
            color = AppColors.grayLight,
            fontSize = 13.sp,
            lineHeight = 18.2.sp,
        )
        Spacer(modifier = Modifier.height(8.dp))
        // The input filter keeps only digits and dots, and maxLength caps input at 8 characters.
        // Several dots can still get through, and the parse above then treats that text as not an
        // error.
        UnderlinedTextField(
            value = value,
            modifier = Modifier.width(250.dp),
            enabled = enabled,
            isError = isError,
            underlineStyle = UnderlinedTextFieldUnderlineStyle.Plain,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number,
            ),
            maxLength = 8,
            inputFilter = { text ->
                // Filter to numeric only (digits and decimal point)
                text.filter { it.isDigit() || it == '.' }
            },
            onValueChange = onValueChange,
        )
        Spacer(modifier = Modifier.height(9.dp))
        // The error text and the hint share one slot with the same type metrics, so switching
        // between them does not move the layout.
        if (isError) {
            Text(
                text = stringResource(PhaseEssentialRes.string.essential_settings_setup_custom_frequency_error),
                color = AppColors.red,
                fontSize = 13.sp,
                lineHeight = 18.2.sp,
            )
        } else {
            Text(
                text = stringResource(PhaseEssentialRes.string.essential_settings_setup_custom_frequency_hint),
                color = AppColors.grayLight,
                fontSize = 13.sp,
                lineHeight = 18.2.sp,
            )
        }
    }
}

/**
 * Shows a dropdown of every VinylSpeed entry, labelled through speedLabel, and dispatches the
 * chosen speed.
 */
@Composable
private fun RemoteSpeedSection(
    state: EssentialSettingsState,
    enabled: Boolean,
    dispatch: (EssentialSettingsAction) -> Unit,
) {
    // As in the DVS section, the pending speed is shown ahead of the confirmed one.
    val displayedVinylSpeed = state.pendingVinylSpeed ?: state.vinylSpeed
    val isPending = rememberDelayedPending(pending = state.pendingVinylSpeed != null)

    SetupSectionContainer(
        title = PhaseEssentialRes.string.essential_settings_setup_remote_speed_title,
        subTitle = PhaseEssentialRes.string.essential_settings_setup_remote_speed_description,
        showPending = isPending,
        modifier = Modifier.fillMaxWidth(),
        paddingValues = PaddingValues(start = 32.dp, top = 22.dp, end = 32.dp, bottom = 32.dp),
    ) {
        PhaseIconTextDropDown(
            items = VinylSpeed.entries.toImmutableList(),
            selectedItem = displayedVinylSpeed,
            label = { stringResource(speedLabel(it)) },
            modifier = Modifier.width(250.dp),
            isEnabled = enabled && !isPending,
            onNavigateToItem = { newVinylSpeed ->
                if (newVinylSpeed != displayedVinylSpeed) {
                    // Choosing the speed already displayed sends nothing.
                    dispatch(EssentialSettingsAction.SelectVinylSpeed(newVinylSpeed))
                }
            },
        )
    }
}

/**
 * Shows a stepped selector over essentialShutdownOptions and dispatches the selected option's time
 * in milliseconds.
 */
@Composable
private fun RemoteShutdownSection(
    state: EssentialSettingsState,
    enabled: Boolean,
    dispatch: (EssentialSettingsAction) -> Unit,
) {
    // The pending time wins over the confirmed time, and the raw millisecond value is kept for the
    // comparison when an option is selected.
    val displayedShutdownTimeMs = state.pendingShutdownTimeMs ?: state.shutdownTimeMs
    val isPending = rememberDelayedPending(pending = state.pendingShutdownTimeMs != null)

    SetupSectionContainer(
        title = PhaseEssentialRes.string.essential_settings_setup_remote_shutdown_title,
        subTitle = PhaseEssentialRes.string.essential_settings_setup_remote_shutdown_description,
        showPending = isPending,
        modifier = Modifier.fillMaxWidth(),
        paddingValues = PaddingValues(start = 32.dp, top = 22.dp, end = 32.dp, bottom = 32.dp),
    ) {
        // The displayed milliseconds go through nearestShutdownOption to pick which step is
        // highlighted.
        val selected = displayedShutdownTimeMs.nearestShutdownOption()

        SteppedSelector(
            options = essentialShutdownOptions,
            selected = selected,
            label = { it.displayLabel() },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp),
            enabled = enabled && !isPending,
            onSelect = { option ->
                val target = option.valueMs
                if (target != displayedShutdownTimeMs) {
                    // The check compares against the raw displayed milliseconds, not the
                    // highlighted option. If the device value is not exactly an option's valueMs,
                    // selecting the highlighted step still dispatches.
                    dispatch(EssentialSettingsAction.SetShutdownTimeMs(target))
                }
            },
        )
    }
}

/**
 * Wraps a section in a PhaseContainer with a title and subtitle. While showPending is true it adds
 * a spinner, an animated border brush and 0.6 alpha on the content.
 */
@Composable
private fun SetupSectionContainer(
    title: StringResource,
    subTitle: StringResource,
    showPending: Boolean,
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues,
    content: @Composable ColumnScope.() -> Unit,
) {
    // rememberPendingBorderBrush holds an infinite transition, so calling it only while pending
    // means the animation runs only then.
    val borderBrush: Brush? = if (showPending) rememberPendingBorderBrush() else null

    PhaseContainer(
        title = stringResource(title),
        modifier = modifier,
        subTitle = stringResource(subTitle),
        trailingContent = {
            Box(
                modifier = Modifier
                    .size(16.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The 16dp box is always laid out, so the header keeps its size when the spinner
                // appears or disappears.
                if (showPending) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = AppColors.grayLight.copy(alpha = 0.4f),
                        strokeWidth = 1.5.dp,
                    )
                }
            }
        },
        paddingValues = paddingValues,
        borderBrush = borderBrush,
    ) {
        // The graphicsLayer alpha dims all section content while pending, in addition to the
        // controls being disabled.
        Column(
            modifier = Modifier.fillMaxWidth().graphicsLayer(
                alpha = if (showPending) 0.6f else 1f,
            ),
        ) {
            content()
        }
    }
}

/**
 * Returns a pending flag that rises only after pending has stayed true for
 * PENDING_INDICATOR_DELAY, and falls immediately when pending becomes false.
 */
@Composable
private fun rememberDelayedPending(pending: Boolean): Boolean {
    val delayedPending = remember { mutableStateOf(false) }

    // Keying on pending restarts the effect on every change, which cancels a running delay. A
    // pending phase of 200ms never shows the indicator, while one of 500ms shows it from 300ms on.
    LaunchedEffect(pending) {
        if (pending) {
            delay(PENDING_INDICATOR_DELAY)
            delayedPending.value = true
        } else {
            // Clearing happens with no delay, so the pending styling disappears as soon as the
            // value is confirmed.
            delayedPending.value = false
        }
    }

    // Reading the state here recomposes the caller whenever the flag flips.
    return delayedPending.value
}

/**
 * Builds a sweep gradient of faint white stops with a brighter band whose position moves with an
 * infinite 0-to-1 progress value, so the highlight travels around the border.
 */
@Composable
private fun rememberPendingBorderBrush(): Brush {
    val transition = rememberInfiniteTransition(label = "essential-settings-pending-border")
    // The progress runs linearly from 0 to 1 every 1600ms and jumps back to 0, which gives one
    // full turn per cycle.
    val rotation =
        transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec =
                infiniteRepeatable(
                    animation = tween(durationMillis = 1600, easing = LinearEasing),
                    repeatMode = RepeatMode.Restart,
                ),
            label = "essential-settings-pending-border-progress",
        ).value

    // The 28 stops are spread evenly around the sweep, with position index/27, so index 0 sits at
    // 0 and index 27 sits at 1.
    val segmentCount = 28
    val colorStops =
        remember(rotation) {
            List(segmentCount) { index ->
                val position = index / (segmentCount - 1f)
                // The distance wraps around the circle, so stops near 0 and near 1 stay close. For
                // example, with rotation 0.95, index 0 has a distance of 0.95 and a wrapped
                // distance of 0.05.
                val distance = abs(position - rotation)
                val wrappedDistance = min(distance, 1f - distance)
                // Intensity falls linearly to zero at a wrapped distance of 0.12. With rotation
                // 0.5, index 13 sits at position 0.4815 with distance 0.0185, giving an intensity
                // of about 0.846.
                val intensity = (1f - (wrappedDistance / 0.12f)).coerceIn(0f, 1f)
                // Alpha ranges from 0.06 to 0.62. Index 13 in the example above gets about 0.06 +
                // 0.474 = 0.534.
                Color.White.copy(alpha = 0.06f + (0.56f * intensity))
            }
        }

    // The gradient uses sweepGradient's default centre, with the colors spaced evenly around it.
    return Brush.sweepGradient(colors = colorStops)
}

/**
 * The exhaustive when over the enum forces a new case here whenever a VinylSpeed entry is added.
 */
private fun speedLabel(speed: VinylSpeed): StringResource = when (speed) {
    VinylSpeed.RPM_33 -> PhaseEssentialRes.string.essential_settings_speed_33
    VinylSpeed.RPM_45 -> PhaseEssentialRes.string.essential_settings_speed_45
    VinylSpeed.RPM_78 -> PhaseEssentialRes.string.essential_settings_speed_78
}

@Composable
private fun EssentialShutdownOption.displayLabel(): String {
    // Values of 60 minutes or more are shown as minutes / 60 hours, so 120 becomes 2. Anything
    // below 60 is shown in minutes.
    return if (minutes >= 60) {
        stringResource(PhaseEssentialRes.string.duration_hours, minutes / 60)
    } else {
        stringResource(Res.string.duration_minutes, minutes)
    }
}

/**
 * Returns true when [this] and [other] represent the same frequency, allowing for
 * a 0.01 tolerance instead of exact float equality.
 */
private fun Float.isSameFrequencyAs(other: Float): Boolean = kotlin.math.abs(this - other) < 0.01f

/**
 * This is how long a section's pending value must stay set before rememberDelayedPending reports
 * it.
 */
private val PENDING_INDICATOR_DELAY = 300.milliseconds
