/*
 * Replacement for the maker's Essential receiver discovery (not rebuilt): watches the USB engine
 * for devices with product id 0x01F1 and lists the mounted receivers. A receiver that goes away
 * (reboot, bootloader switch) keeps its identity when a device comes back on the same ports within
 * [keepAlive].
 */
package com.veltanix.sdk.product.essential

import com.veltanix.sdk.product.UsbProductRegistry
import com.veltanix.sdk.usb.core.UsbDevice
import com.veltanix.sdk.usb.core.UsbEngine
import kotlin.time.Duration
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class EssentialReceiverRegistry(private val engine: UsbEngine, private val keepAlive: Duration) :
    UsbProductRegistry<EssentialReceiver> {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val known = mutableMapOf<EssentialReceiver, TimeMark?>() // receiver -> when it went away
    private val mountedReceivers = MutableStateFlow<List<EssentialReceiver>>(emptyList())
    private var job: Job? = null

    override val products: StateFlow<List<EssentialReceiver>> = mountedReceivers

    @Synchronized
    override fun start() {
        if (job == null) job = scope.launch { engine.devices.collect(::update) }
    }

    @Synchronized
    override fun stop() {
        job?.cancel()
        job = null
    }

    @Synchronized
    private fun update(devices: List<UsbDevice>) {
        known.entries.removeAll { (_, goneAt) -> goneAt != null && goneAt.elapsedNow() > keepAlive }
        val present = devices.filter { it.productId == ESSENTIAL_PRODUCT_ID }.map { device ->
            known.keys.firstOrNull { it.sitsOn(device) }?.also { it.attach(device) } ?: EssentialReceiver(engine, device)
        }
        known.keys.filter { it !in present && known[it] == null }.forEach {
            it.detach()
            known[it] = TimeSource.Monotonic.markNow()
        }
        present.forEach { known[it] = null }
        mountedReceivers.value = present
    }
}
