/*
 * Models one row of the system status device list as a sealed pair of variants. Each variant pins
 * its type title and tooltip resources, and it derives reachability and resettability from its own
 * constructor flags. Callers can therefore read the interface members without branching on the
 * variant. All derived values are computed once at construction, so a changed state needs a new
 * instance.
 */
package com.veltanix.manager.features.essential_settings.ui.tabs

import com.veltanix.manager.features.essential_settings.EssentialDeviceTarget
import com.veltanix.manager.product.phaseessential.resources.PhaseEssentialRes
import com.veltanix.manager.product.phaseessential.resources.essential_settings_system_status_receiver_reset_tooltip
import com.veltanix.manager.product.phaseessential.resources.essential_settings_system_status_receiver_restart_tooltip
import com.veltanix.manager.product.phaseessential.resources.essential_settings_system_status_remote_reset_tooltip
import com.veltanix.manager.product.phaseessential.resources.essential_settings_system_status_remote_restart_tooltip
import com.veltanix.phase_manager.resources.Res
import com.veltanix.phase_manager.resources.Receiver
import com.veltanix.phase_manager.resources.Remote
import com.veltanix.sdk.product.essential.DeckId
import org.jetbrains.compose.resources.StringResource

/**
 * One row in the System Status "Devices" card.
 */
sealed interface EssentialStatusDevice {
    val serial: String
    val version: String?
    val target: EssentialDeviceTarget
    val typeTitle: StringResource
    val isReachable: Boolean
    /**
     * Shown alongside a false isReachable. Both variants point it at restart tooltip resources.
     */
    val unreachableTooltip: StringResource
    val isResettable: Boolean
    val unresettableTooltip: StringResource

    data class Remote(
        val deckId: DeckId,
        override val target: EssentialDeviceTarget.Remote,
        override val serial: String,
        override val version: String?,
        val isDetectedByReceiver: Boolean,
        val isDocked: Boolean,
        val isPaired: Boolean,
        override val isReachable: Boolean,
    ) : EssentialStatusDevice {
        override val typeTitle = Res.string.Remote
        override val unreachableTooltip = PhaseEssentialRes.string.essential_settings_system_status_remote_restart_tooltip
        /**
         * Copied from isReachable, so an unreachable remote is never resettable. The detection,
         * dock and pairing flags feed neither value.
         */
        override val isResettable = isReachable
        override val unresettableTooltip = PhaseEssentialRes.string.essential_settings_system_status_remote_reset_tooltip
    }

    data class Receiver(
        override val serial: String,
        override val version: String?,
        val isConnected: Boolean,
        private val isReadyForCommands: Boolean,
    ) : EssentialStatusDevice {
        /**
         * Fixed in the body rather than the constructor, so it takes no part in the generated
         * equals, hashCode or copy.
         */
        override val target: EssentialDeviceTarget = EssentialDeviceTarget.Receiver
        override val typeTitle = Res.string.Receiver
        override val isReachable = isConnected
        override val unreachableTooltip = PhaseEssentialRes.string.essential_settings_system_status_receiver_restart_tooltip

        /**
         * The only place the private readiness flag surfaces. A receiver with isConnected true but
         * not ready for commands is reachable yet unresettable.
         */
        override val isResettable = isReadyForCommands
        override val unresettableTooltip = PhaseEssentialRes.string.essential_settings_system_status_receiver_reset_tooltip
    }
}
