/*
 * Feeds device connection changes from the USB service into the settings store as actions.
 * onCreate launches two independent collectors in the given scope. The first joins the receiver,
 * left remote, right remote and transient-disconnect flows into snapshots, skips repeats, passes
 * them through settledDeviceStates and dispatches the resulting SetDeviceState actions. The second
 * dispatches SetReceiverSettling on every change of the disconnect flag, and nothing here orders
 * its dispatches against the first's.
 */
package com.veltanix.manager.features.essential_settings.redux

import com.veltanix.manager.features.essential_usb.EssentialUsbService
import com.veltanix.manager.utils.Enhancer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class EssentialSettingsDeviceEnhancer(
    private val essentialUsbService: EssentialUsbService,
) : Enhancer<EssentialSettingsAction, EssentialSettingsState> {

    override fun onCreate(
        scope: CoroutineScope,
        dispatch: (EssentialSettingsAction) -> Unit,
        state: StateFlow<EssentialSettingsState>
    ) {
        // combine waits until all four flows have emitted once, then rebuilds a snapshot from the
        // latest values whenever any of them changes. distinctUntilChanged uses data-class
        // equality, so an identical snapshot is never dispatched twice in a row.
        combine(
            essentialUsbService.receiverState(),
            essentialUsbService.remoteLeftState(),
            essentialUsbService.remoteRightState(),
            essentialUsbService.receiverTransientDisconnectInProgress(),
        ) {
            receiver,
            leftRemote,
            rightRemote,
            inProgress,
            ->
            EssentialSettingsDeviceSnapshot(receiver, leftRemote, rightRemote, inProgress)
        }.distinctUntilChanged()
            .settledDeviceStates()
            .onEach { action ->
                dispatch(action)
            }.launchIn(scope)

        // This is a separate subscription because settledDeviceStates drops snapshots while a
        // disconnect is in progress, so the settling flag would otherwise never reach the state.
        essentialUsbService.receiverTransientDisconnectInProgress()
            .onEach { inProgress ->
                dispatch(EssentialSettingsAction.SetReceiverSettling(inProgress))
            }
            .launchIn(scope)
    }
}
