/*
 * Maps a stream of nullable USB devices to a stream of receiver pairs, emitting one pair per
 * upstream value and flagging true whenever the device is non-null.
 */
package com.veltanix.manager.features.essential_usb

import com.veltanix.sdk.product.essential.EssentialReceiver
import com.veltanix.sdk.usb.core.UsbDevice
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class ReceiverDevicePairs(
    private val source: Flow<UsbDevice?>,
    private val receiver: EssentialReceiver,
) : Flow<Pair<EssentialReceiver, Boolean>> {
    override suspend fun collect(collector: FlowCollector<Pair<EssentialReceiver, Boolean>>) {
        // Each collector starts its own collection of the source.
        source.collect { device ->
            collector.emit(Pair(receiver, device != null))
        }
    }
}
