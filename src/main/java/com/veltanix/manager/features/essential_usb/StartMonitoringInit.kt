/*
 * Wraps one receiver and, when run, has the service set up its initial states.
 */
package com.veltanix.manager.features.essential_usb

import com.veltanix.sdk.product.essential.EssentialReceiver

internal class StartMonitoringInit(
    private val service: EssentialUsbService,
    private val receiver: EssentialReceiver,
) {
    suspend fun run() {
        service.initStatesFor(receiver)
    }
}
