/*
 * Builds the tray menu rows for renewing PhaseEssential receiver pairing. essentialPairing merges
 * the receiver state, both remote states and the renewal flag into a TrayPairing whose enabled
 * flag comes from canRenewEssentialPairing. That flow goes to trayPairingWhileSelected with the
 * selection service and family, and the result is held eagerly in pairing. rows turns each pairing
 * value into menu actions, with renewPairing as the handler. renewPairing reads pairing.value
 * again before it launches renewal in the shared scope.
 */
package com.veltanix.manager.product.phaseessential

import com.veltanix.manager.features.essential_pairing.EssentialPairingService
import com.veltanix.manager.features.essential_settings.canRenewEssentialPairing
import com.veltanix.manager.features.essential_usb.EssentialUsbService
import com.veltanix.manager.features.phase_selection.PhaseSelectionService
import com.veltanix.manager.features.tray_actions.TrayPairing
import com.veltanix.manager.features.tray_actions.trayPairingRows
import com.veltanix.manager.features.tray_actions.trayPairingWhileSelected
import com.veltanix.manager.product.ProductFamily
import com.veltanix.manager.ui_components.menu.MenuAction
import com.veltanix.manager.ui_components.menu.TrayContribution
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Essential receiver pairing tray row, delegating pairing renewal to the Essential pairing service.
 */
class PhaseEssentialTrayPairing(
    private val scope: CoroutineScope,
    phaseSelectionService: PhaseSelectionService,
    private val essentialUsbService: EssentialUsbService,
    private val essentialPairingService: EssentialPairingService,
) : TrayContribution {
    override val family: ProductFamily
        get() = PhaseEssential

    /**
     * Starts eagerly in scope, so the latest value can be read at any time without a collector; it
     * starts as null until the first emission.
     */
    private val pairing: StateFlow<TrayPairing?> = trayPairingWhileSelected(
        phaseSelectionService = phaseSelectionService,
        family = PhaseEssential,
    ) { essentialPairing() }.stateIn(scope, SharingStarted.Eagerly, null)

    /**
     * Starts as an empty list and recomputes the rows on each pairing change, passing renewPairing
     * as the action callback.
     */
    override val rows: StateFlow<List<MenuAction>> = pairing
        .map { it.trayPairingRows(::renewPairing) }
        .stateIn(scope, SharingStarted.Eagerly, emptyList())

    /**
     * Checks the latest pairing at call time: a null value (nothing emitted yet) or isEnabled
     * false or null returns without starting renewal.
     */
    internal fun renewPairing() {
        val pairingValue = pairing.value
        if (pairingValue?.isEnabled != true) return
        // Runs in the shared scope so the caller does not suspend; the launched job is not kept or
        // awaited.
        scope.launch { essentialPairingService.renewPairing(true) }
    }

    /**
     * combine emits only once all four flows have emitted, then again on any change; a null
     * receiver or remote state counts as not connected or not docked through the == true checks.
     */
    private fun essentialPairing(): Flow<TrayPairing> = combine(
        essentialUsbService.receiverState(),
        essentialUsbService.remoteLeftState(),
        essentialUsbService.remoteRightState(),
        essentialPairingService.isRenewing,
    ) { receiverState, remoteLeftState, remoteRightState, pairingRenewing ->
        TrayPairing(
            canRenewEssentialPairing(
                isReceiverConnected = receiverState?.isConnected == true,
                isLeftDocked = remoteLeftState?.isDocked == true,
                isRightDocked = remoteRightState?.isDocked == true,
                isRenewing = pairingRenewing,
            ),
        )
    }
}
