/*
 * Turns the USB service's device updates into store actions: onCreate merges the receiver state
 * with the left and right remote states into one SetDeviceState action. It then dispatches that
 * action for as long as the given scope stays active.
 */
package com.veltanix.manager.features.essential_customize.redux

import com.veltanix.manager.features.essential_usb.EssentialUsbService
import com.veltanix.manager.utils.Enhancer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class EssentialCustomizeDeviceEnhancer(
    private val essentialUsbService: EssentialUsbService,
) : Enhancer<EssentialCustomizeAction, EssentialCustomizeState> {
    override fun onCreate(
        scope: CoroutineScope,
        dispatch: (EssentialCustomizeAction) -> Unit,
        state: StateFlow<EssentialCustomizeState>,
    ) {
        // combine waits until both flows have emitted at least once, then builds a new action on
        // every later change; distinctUntilChanged drops any action equal to the one just sent.
        combine(essentialUsbService.receiverState(), essentialUsbService.remoteStates()) { receiverState, remoteStates ->
            EssentialCustomizeAction.SetDeviceState(
                receiverState,
                remoteStates.left,
                remoteStates.right,
            )
        }
            .distinctUntilChanged()
            .onEach(dispatch)
            .launchIn(scope)
    }
}
