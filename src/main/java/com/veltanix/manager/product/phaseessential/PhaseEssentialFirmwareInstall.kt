/*
 * Wraps claimed firmware files in a data-class intent for the Phase Essential family and maps any
 * selection entry to that family's update route.
 */
package com.veltanix.manager.product.phaseessential

import com.veltanix.manager.features.app_navigation.DomainNavKey
import com.veltanix.manager.features.app_navigation.routing.ProductFileIntent
import com.veltanix.manager.features.phase_selection.PhaseSelectionService
import com.veltanix.manager.product.ProductFamily
import java.io.File

/** An install intent: the firmware files and the family that updates them. */
data class PhaseEssentialFirmwareInstall(
    override val files: List<File>,
) : ProductFileIntent {
    override val family: ProductFamily get() = PhaseEssential

    // Always the update route; the selected entry is not consulted.
    fun destination(selected: PhaseSelectionService.Entry): DomainNavKey = PhaseEssential.routes.firmwareUpdate
}
