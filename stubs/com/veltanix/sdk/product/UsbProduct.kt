/*
 * Replacement for the maker's product base types (not rebuilt): a USB product, its implementation
 * base (which serialises device access for executeOperation/executeStory), the USB descriptor
 * data, and the registry contract of a product family.
 */
package com.veltanix.sdk.product

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex

interface UsbProduct

abstract class UsbProductImpl : UsbProduct {
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val deviceLock = Mutex()

    /** Raw HID input reports of the device, as they arrive. */
    abstract fun hidReports(): Flow<ByteArray>
}

/** USB descriptor data: serial, product string and the bcdDevice word. */
class UsbProductInfos(val serialNumber: String, val name: String?, val version: Short)

/** Discovers the products of one family on USB; [products] lists the mounted ones. */
interface UsbProductRegistry<T : UsbProduct> {
    val products: StateFlow<List<T>>
    fun start()
    fun stop()
}
