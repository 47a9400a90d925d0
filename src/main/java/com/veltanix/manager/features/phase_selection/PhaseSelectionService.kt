/*
 * Lists the devices of every product family, as each family's ProductDeviceSource finds them, and
 * keeps one of them selected: the device the user picked while it is listed, else the first one
 * (the connected receiver). Auto selection can be paused while a device is expected to drop off USB
 * and come back (flash, reboot, repair), so the selection stays on it meanwhile.
 */
package com.veltanix.manager.features.phase_selection

import com.veltanix.logger.Logger
import com.veltanix.manager.product.ProductDeviceSource
import com.veltanix.manager.product.ProductFamily
import com.veltanix.sdk.product.UsbProduct
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PhaseSelectionService(
    private val scope: CoroutineScope,
    private val sources: List<ProductDeviceSource<*>>,
) {
    /** One listed device: its names, serial, family and the SDK product that talks to it. */
    data class Entry(
        val deviceName: String,
        val displayName: String,
        val serialNumber: String,
        val productType: ProductFamily,
        val underlyingProduct: Any,
    )

    private val entries = MutableStateFlow<List<Entry>>(emptyList())
    private val selected = MutableStateFlow<Entry?>(null)
    private val paused = MutableStateFlow(false)
    private val refreshLock = Mutex()
    private var pauses = 0
    private var pickedSerial: String? = null

    val availableEntries: StateFlow<List<Entry>> = entries.asStateFlow()

    val selectedEntry: StateFlow<Entry?> = selected.asStateFlow()

    val isAutoSelectionPaused: StateFlow<Boolean> = paused.asStateFlow()

    init {
        for (source in sources) {
            source.registry.start()
            scope.launch { source.registry.products.collect { refreshSelection() } }
        }
    }

    /** Selects the listed device with [serialNumber]; it stays selected while it is listed. */
    fun selectEntry(serialNumber: String) {
        val entry = entries.value.firstOrNull { it.serialNumber == serialNumber } ?: return
        pickedSerial = serialNumber
        selected.value = entry
    }

    /** Lists the devices the registries hold now and selects one unless auto selection is paused. */
    suspend fun refreshSelection() {
        refreshLock.withLock {
            val next = sources.flatMap { it.listEntries() }
            entries.value = next
            val current = selected.value
            val sameDevice = next.firstOrNull { it.underlyingProduct === current?.underlyingProduct }
            selected.value = when {
                paused.value -> sameDevice ?: current
                else -> sameDevice ?: next.firstOrNull { it.serialNumber == pickedSerial } ?: next.firstOrNull()
            }
        }
    }

    /** Runs [block] with auto selection paused, then selects again from the listed devices. */
    suspend fun <T> withAutoSelectionPaused(block: suspend () -> T): T {
        synchronized(this) { paused.value = ++pauses > 0 }
        try {
            return block()
        } finally {
            synchronized(this) { paused.value = --pauses > 0 }
            scope.launch { refreshSelection() }
        }
    }

    private suspend fun <T : UsbProduct> ProductDeviceSource<T>.listEntries(): List<Entry> =
        registry.products.value.mapNotNull { product ->
            try {
                toEntry(product)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Logger.warn("${family.displayName} device left out of the selection: ${e.message}")
                null
            }
        }
}
