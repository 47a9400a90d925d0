/*
 * Tells a monitoring run that a family's USB link is busy (e.g. the device is briefly away), so
 * polls are skipped rather than failed.
 */
package com.veltanix.manager.features.phase_monitoring

import com.veltanix.manager.product.ProductFamily

interface UsbBusySignal {
    val family: ProductFamily

    fun isUsbBusy(): Boolean
}
