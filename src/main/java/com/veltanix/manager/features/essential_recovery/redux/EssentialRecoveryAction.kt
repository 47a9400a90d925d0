/*
 * Defines the closed set of actions dispatched for essential recovery: start a repair, report its
 * progress, and report failure for a receiver serial number.
 */
package com.veltanix.manager.features.essential_recovery.redux

import com.veltanix.manager.utils.Action
import org.jetbrains.compose.resources.StringResource

sealed interface EssentialRecoveryAction : Action {
    data object StartRepair : EssentialRecoveryAction
    /**
     * Both fields are nullable, and step defaults to null, so a progress update can omit the
     * fraction, the step label, or both.
     */
    data class RepairProgress(
        val progression: Float?,
        val step: StringResource? = null,
    ) : EssentialRecoveryAction

    /**
     * The repair did not succeed.
     */
    data class RepairFailed(
        val receiverSerialNumber: String,
    ) : EssentialRecoveryAction
}
