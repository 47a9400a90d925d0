/*
 * Pure functions that turn raw receiver and remote states into dashboard state. A missing receiver
 * gives the idle state. Otherwise the result is a connected state whose Receiver holds the chosen
 * name, serial, version, both remotes, LED colour and read-error flag.
 */
@file:JvmName("EssentialRemotePairingEnhancerKt")

package com.veltanix.manager.features.essential_dashboard.redux

import com.veltanix.manager.features.essential_dashboard.redux.EssentialDashboardState.ConnectedEssentialDashboardState
import com.veltanix.manager.features.essential_dashboard.redux.EssentialDashboardState.ConnectedEssentialDashboardState.Receiver
import com.veltanix.manager.features.essential_dashboard.redux.EssentialDashboardState.IdleEssentialDashboardState
import com.veltanix.manager.features.essential_usb.EssentialReceiverState
import com.veltanix.manager.features.essential_usb.EssentialRemoteState
import com.veltanix.manager.product.phaseessential.PhaseEssential

fun initialDashboardState(
    selectedSerialNumber: String?,
    receiver: EssentialReceiverState?,
    left: EssentialRemoteState?,
    right: EssentialRemoteState?,
): EssentialDashboardState {
    // A receiver whose serial differs from the selected one is treated as absent; for example,
    // selecting X while Y is connected gives Idle.
    val actualReceiver = receiver?.takeIf { it.serialNumber == selectedSerialNumber }
        ?: return IdleEssentialDashboardState

    // No name has been resolved at creation, so the name falls back to the advertised or product
    // name.
    return toDashboardState(actualReceiver, left, right, null)
}

fun toDashboardState(
    receiver: EssentialReceiverState?,
    left: EssentialRemoteState?,
    right: EssentialRemoteState?,
    resolvedReceiverName: String?,
): EssentialDashboardState =
    when (receiver) {
        null -> IdleEssentialDashboardState
        else -> {
            // Name precedence is the resolved name, then a non-blank advertised name, then
            // PhaseEssential.displayName; for example, an advertised "  " with no resolved name
            // shows the product name. A missing version becomes an empty string.
            ConnectedEssentialDashboardState(
                null,
                Receiver(
                    resolvedReceiverName
                    ?: receiver.name?.takeIf{ it.isNotBlank() }
                    ?: PhaseEssential.displayName,
                    PhaseEssential,
                    receiver.serialNumber,
                    receiver.version ?: "",
                    left,
                    right,
                    receiver.backLedColor,
                    receiver.hasUsbReadError,
                )
            )
        }
    }
