/*
 * What a product family adds to a crash report about its selected device.
 */
package com.veltanix.manager.features.app_crash_handler

import com.veltanix.manager.features.phase_selection.PhaseSelectionService
import com.veltanix.manager.product.ProductFamily
import kotlinx.coroutines.flow.Flow

interface CrashContextContributor {
    val family: ProductFamily

    /** Emits whenever the device context may have changed. */
    val changes: Flow<Any?>

    /**
     * The selected device's state as key/value pairs. [fallbackConnected] and [fallbackFirmware]
     * stand in for values the family does not know.
     */
    fun selectedDeviceContext(
        entry: PhaseSelectionService.Entry,
        fallbackConnected: Boolean,
        fallbackFirmware: String,
    ): Map<String, Any>
}
