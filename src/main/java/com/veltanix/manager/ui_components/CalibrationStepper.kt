/*
 * A three-step progress line for calibration: before starting, in progress, and the outcome,
 * whose label and colour follow how the run ended.
 */
package com.veltanix.manager.ui_components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veltanix.manager.features.app_theme.ui.AppColors
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * The five phases the stepper can show. The last three all land on the third step and differ only
 * in the label and colour that step gets.
 */
enum class CalibrationStepperPhase { BeforeStarting, InProgress, Completed, PartiallyCompleted, Failed }

/**
 * String resources for each step label. Only one of completed, partiallyCompleted or error is
 * shown at a time, always as the third step. The error label is used for the Failed phase.
 */
data class CalibrationStepperLabels(
    val beforeStarting: StringResource,
    val inProgress: StringResource,
    val completed: StringResource,
    val partiallyCompleted: StringResource,
    val error: StringResource,
)

@Composable
fun CalibrationStepper(phase: CalibrationStepperPhase, labels: CalibrationStepperLabels, modifier: Modifier = Modifier) {
    val primary = MaterialTheme.colorScheme.primary
    /**
     * BeforeStarting and InProgress fall to else, so the third step shows the completed label in
     * the primary colour. Since that step is not yet reached, it is drawn grey anyway, and
     * outcomeColor only shows once the phase reaches step 2.
     */
    val (outcome, outcomeColor) = when (phase) {
        CalibrationStepperPhase.PartiallyCompleted -> labels.partiallyCompleted to AppColors.orange
        CalibrationStepperPhase.Failed -> labels.error to AppColors.red
        CalibrationStepperPhase.Completed -> labels.completed to AppColors.green
        else -> labels.completed to primary
    }
    /**
     * Index of the active step; every step with an index up to it counts as reached. For example,
     * InProgress gives 1: the first two dots and the line between them take their colour, and the
     * third stays grey.
     */
    val current = when (phase) {
        CalibrationStepperPhase.BeforeStarting -> 0
        CalibrationStepperPhase.InProgress -> 1
        else -> 2
    }
    /**
     * Only the third entry varies with the phase. The first two steps always use the theme's
     * primary colour.
     */
    val steps = listOf(labels.beforeStarting to primary, labels.inProgress to primary, outcome to outcomeColor)
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        steps.forEachIndexed { index, (label, color) ->
            val reached = index <= current
            // A connector goes before every step except the first, and the connectors share the
            // free width equally. Each takes the colour of the step it leads into, so the last
            // line turns orange, red or green only when the outcome is reached.
            if (index > 0) Box(Modifier.weight(1f).height(1.dp).background(if (reached) color else AppColors.grayDarkLight))
            Box(Modifier.size(10.dp).background(if (reached) color else AppColors.grayDarkLight, CircleShape))
            Spacer(Modifier.width(2.dp))
            // Only the current step's label is coloured. Earlier reached steps keep grey text even
            // though their dots and lines are coloured.
            Text(stringResource(label), fontSize = 13.sp, color = if (index == current) color else AppColors.gray)
        }
    }
}
