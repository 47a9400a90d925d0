/*
 * Defines the recovery screen's three states as a sealed type, each carrying the title and
 * subtitle string resources the view shows, and maps a repair-progress action onto the Repairing
 * state. The view model's reducer calls toRepairingState for every progress action, so a step
 * resource, when present, replaces the default repairing title.
 */
package com.veltanix.manager.features.essential_recovery.redux

import com.veltanix.manager.product.phaseessential.resources.PhaseEssentialRes
import com.veltanix.manager.product.phaseessential.resources.bootloader_mode_detected_subtitle
import com.veltanix.manager.product.phaseessential.resources.bootloader_mode_detected_title
import com.veltanix.manager.product.phaseessential.resources.bootloader_mode_repair_failed
import com.veltanix.manager.product.phaseessential.resources.bootloader_mode_repair_failed_subtitle
import com.veltanix.manager.product.phaseessential.resources.bootloader_mode_repairing_subtitle
import com.veltanix.manager.product.phaseessential.resources.bootloader_mode_repairing_title
import com.veltanix.manager.utils.State
import com.veltanix.phase_manager.resources.Res
import com.veltanix.phase_manager.resources.update_modal_progress_description
import org.jetbrains.compose.resources.StringResource

sealed interface EssentialRecoveryState : State {
    val title: StringResource
    val subtitle: StringResource

    data class BootloaderModeDetected(
        override val title: StringResource = PhaseEssentialRes.string.bootloader_mode_detected_title,
        override val subtitle: StringResource = PhaseEssentialRes.string.bootloader_mode_detected_subtitle,
    ) : EssentialRecoveryState

    /**
     * progression is copied unchanged from the progress action, null included.
     */
    data class Repairing(
        val progression: Float?,
        override val title: StringResource = PhaseEssentialRes.string.bootloader_mode_repairing_title,
        // Default subtitle, used when the repair progress carries no step.
        override val subtitle: StringResource = PhaseEssentialRes.string.bootloader_mode_repairing_subtitle,
    ) : EssentialRecoveryState

    /**
     * Carries the serial number that the reducer copies from the RepairFailed action.
     */
    data class RepairFailed(
        val receiverSerialNumber: String,
        override val title: StringResource = PhaseEssentialRes.string.bootloader_mode_repair_failed,
        override val subtitle: StringResource = PhaseEssentialRes.string.bootloader_mode_repair_failed_subtitle,
    ) : EssentialRecoveryState
}

fun EssentialRecoveryAction.RepairProgress.toRepairingState(): EssentialRecoveryState.Repairing {
    // The local copy lets the null check narrow the step for the else branch.
    val stepResource = step
    return if (stepResource == null) {
        // No step: title and subtitle both keep the Repairing defaults.
        EssentialRecoveryState.Repairing(progression)
    } else {
        // With a step, that step resource becomes the title and the subtitle switches to the
        // shared update progress description, so a step X shows title X instead of the repairing
        // title.
        EssentialRecoveryState.Repairing(
            progression = progression,
            title = stepResource,
            subtitle = Res.string.update_modal_progress_description,
        )
    }
}
