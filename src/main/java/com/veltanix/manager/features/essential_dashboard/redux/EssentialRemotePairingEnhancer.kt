/*
 * Keeps the Essential dashboard store in step with the USB receiver and its left and right
 * remotes. Two collectors run in the given scope until it is cancelled. The first turns each
 * distinct receiver serial and advertised name into a resolved display name and stores it in a
 * shared state flow. The second combines the three device flows with that name, builds the
 * dashboard state through toDashboardState, and dispatches SetState only when the result changes.
 */
package com.veltanix.manager.features.essential_dashboard.redux

import com.veltanix.manager.features.essential_usb.EssentialUsbService
import com.veltanix.manager.features.phase_device_name.PhaseDeviceNameService
import com.veltanix.manager.product.phaseessential.PhaseEssential
import com.veltanix.manager.utils.Enhancer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.onEach

class EssentialRemotePairingEnhancer(
    private val essentialUsbService: EssentialUsbService,
    private val phaseDeviceNameService: PhaseDeviceNameService,
) : Enhancer<EssentialDashboardAction, EssentialDashboardState> {

    @OptIn(ExperimentalCoroutinesApi::class)
    override fun onCreate(
        scope: CoroutineScope,
        dispatch: (EssentialDashboardAction) -> Unit,
        state: StateFlow<EssentialDashboardState>,
    ) {
        // Starts as null so that combine can emit at once, using the receiver's own name until
        // resolution finishes; each value carries the serial it was resolved for.
        val resolvedReceiverName = MutableStateFlow<ResolvedReceiverName?>(null)

        // Keying on the serial and name pair means resolution reruns only when the receiver's
        // identity changes, not on LED or version updates; mapLatest drops a pending resolution
        // once a newer identity arrives, and a disconnect clears the name to null.
        essentialUsbService.receiverState()
            .map { it?.let { r -> r.serialNumber to r.name } }
            .distinctUntilChanged()
            .mapLatest { identity ->
                identity?.let { (serial, advertisedName) ->
                    ResolvedReceiverName(
                        serialNumber = serial,
                        name = phaseDeviceNameService.resolveProductName(
                            serial,
                            PhaseEssential,
                            advertisedName,
                        ),
                    )
                }
            }
            .onEach { resolvedReceiverName.value = it }
            .launchIn(scope)

        combine(
            essentialUsbService.receiverState(),
            essentialUsbService.remoteLeftState(),
            essentialUsbService.remoteRightState(),
            resolvedReceiverName,
        ) { receiver, left, right, resolved ->
            // Only use a resolved name that belongs to the currently connected receiver
            val displayName = resolved?.takeIf { it.serialNumber == receiver?.serialNumber }?.name
            // For example, if the name was resolved for serial A but receiver B is now connected,
            // displayName is null and B's advertised name is used instead.
            toDashboardState(receiver, left, right, displayName)
        }
            .distinctUntilChanged()
            .onEach { newState -> dispatch(EssentialDashboardAction.SetState(newState)) }
            .launchIn(scope)
    }
}
