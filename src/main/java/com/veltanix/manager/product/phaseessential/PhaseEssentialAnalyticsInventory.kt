/*
 * Feeds the analytics inventory for Essential from the USB service's receiver and remote states:
 * remotes are polled as snapshots and watched through a merged stream, while unit firmware is
 * combined reactively.
 */
package com.veltanix.manager.product.phaseessential

import com.veltanix.manager.features.analytics.AnalyticsInventoryContributor
import com.veltanix.manager.features.analytics.DetectedRemote
import com.veltanix.manager.features.analytics.UnitFirmware
import com.veltanix.manager.features.essential_usb.EssentialUsbService
import com.veltanix.manager.product.ProductFamily

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.merge

class PhaseEssentialAnalyticsInventory(
    private val essentialUsbService: EssentialUsbService,
) : AnalyticsInventoryContributor {

    override val family: ProductFamily = PhaseEssential

    /**
     * An update on either remote's state emits here.
     */
    override val keepAlive: Flow<*> = merge(
        essentialUsbService.remoteLeftState(),
        essentialUsbService.remoteRightState(),
    )

    /**
     * Reads the current values at call time; an absent remote, or one without a mappable
     * connection, is dropped.
     */
    override fun polledRemotes(): List<DetectedRemote> = listOfNotNull(
        essentialUsbService.remoteLeftState().value.toDetectedRemote(),
        essentialUsbService.remoteRightState().value.toDetectedRemote(),
    )

    override fun unitFirmware(): Flow<UnitFirmware?> =
        combine(
            essentialUsbService.receiverState(),
            essentialUsbService.remoteStates(),
        ) { receiver, remotes ->
            if (receiver == null) return@combine null
            // Reached only when a receiver is present, and its serial identifies the unit; parts
            // whose firmware can't be reported are left out.
            UnitFirmware(
                unitSerial = receiver.serialNumber,
                parts = listOfNotNull(
                    receiver.toPartFirmware(),
                    remotes.left?.toPartFirmware(),
                    remotes.right?.toPartFirmware(),
                ),
            )
        }
}
