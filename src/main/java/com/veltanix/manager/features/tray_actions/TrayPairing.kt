/*
 * The "renew pairing" row a family adds to the tray menu: its state follows the family's pairing
 * only while one of the family's devices is selected.
 */
package com.veltanix.manager.features.tray_actions

import com.veltanix.manager.features.phase_selection.PhaseSelectionService
import com.veltanix.manager.product.ProductFamily
import com.veltanix.manager.ui_components.menu.MenuAction
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/** Whether pairing can be renewed now. */
data class TrayPairing(val isEnabled: Boolean)

/** [pairing] while a device of [family] is selected, null while none is. */
@OptIn(ExperimentalCoroutinesApi::class)
fun trayPairingWhileSelected(
    phaseSelectionService: PhaseSelectionService,
    family: ProductFamily,
    pairing: () -> Flow<TrayPairing>,
): Flow<TrayPairing?> =
    phaseSelectionService.selectedEntry
        .map { it?.productType == family }
        .distinctUntilChanged()
        .flatMapLatest { selected -> if (selected) pairing() else flowOf(null) }

/** The renew-pairing row calling [onRenew], or no row without pairing. */
fun TrayPairing?.trayPairingRows(onRenew: () -> Unit): List<MenuAction> =
    if (this == null) emptyList() else listOf(MenuAction("Renew remote pairing", isEnabled, onRenew))
