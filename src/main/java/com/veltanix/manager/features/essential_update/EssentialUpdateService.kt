/*
 * Holds the essential-update state in one hot flow that starts idle, with no device snapshot and
 * no available updates. Observers read the read-only state view, and every change goes through
 * updateState, so there is no other way to write it.
 */
package com.veltanix.manager.features.essential_update

import com.veltanix.manager.features.essential_dev.EssentialDevSettings
import com.veltanix.manager.features.essential_update.redux.EssentialUpdateState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

open class EssentialUpdateService(devSettings: EssentialDevSettings? = null) {
    private val _state: MutableStateFlow<EssentialUpdateState> =
        MutableStateFlow(
            EssentialUpdateState(
                receiver = null,
                status = EssentialUpdateState.UpdateStatus.Idle,
                forceUpdateInfos = emptyList(),
            ),
        )
    val state: StateFlow<EssentialUpdateState> = _state.asStateFlow()

    /** The dev panel's "Has update ?" flag; always false without dev settings. */
    open val fakeUpdateAvailable: Flow<Boolean> =
        devSettings?.fakeEssentialUpdateAvailability()?.map { it.isAvailable } ?: MutableStateFlow(false)

    /**
     * The flow's update retries the block when a concurrent write wins, so block may run more than
     * once and should have no side effects.
     */
    fun updateState(block: (EssentialUpdateState) -> EssentialUpdateState) {
        _state.update { block(it) }
    }
}
