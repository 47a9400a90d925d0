/*
 * Holds the essential-update state in one hot flow that starts idle, with no device snapshot and
 * no available updates. Observers read the read-only state view, and every change goes through
 * updateState, so there is no other way to write it.
 */
package com.veltanix.manager.features.essential_update

import com.veltanix.manager.features.essential_update.redux.EssentialUpdateState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

open class EssentialUpdateService {
    private val _state: MutableStateFlow<EssentialUpdateState> =
        MutableStateFlow(
            EssentialUpdateState(
                deviceSnapshot = null,
                status = EssentialUpdateState.UpdateStatus.Idle,
                availableUpdates = emptyList(),
            ),
        )
    val state: StateFlow<EssentialUpdateState> = _state.asStateFlow()

    open val fakeUpdateAvailable: StateFlow<Boolean> = MutableStateFlow(false)

    /**
     * The flow's update retries the block when a concurrent write wins, so block may run more than
     * once and should have no side effects.
     */
    fun updateState(block: (EssentialUpdateState) -> EssentialUpdateState) {
        _state.update { block(it) }
    }
}
