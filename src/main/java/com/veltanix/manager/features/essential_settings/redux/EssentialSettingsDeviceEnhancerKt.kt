/*
 * Sets the Java class name for the top-level operator that filters device snapshots into
 * SetDeviceState actions.
 */
@file:JvmName("EssentialSettingsDeviceEnhancerKt")

package com.veltanix.manager.features.essential_settings.redux

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Drops snapshots taken while the receiver is transiently disconnected and marks the
 * first state emitted afterwards as following such a disconnect.
 */
fun Flow<EssentialSettingsDeviceSnapshot>.settledDeviceStates(): Flow<EssentialSettingsAction.SetDeviceState> =
    flow {
        // The flag lives inside the flow builder, so each collection starts with its own false
        // value.
        var shouldResetTransientDisconnectUi = false
        collect { snapshot ->
            if (snapshot.receiverTransientDisconnectInProgress) {
                // For example, the flags false, true, true, false give two emits: the first with
                // false and the last with true.
                shouldResetTransientDisconnectUi = true
                return@collect
            }

            emit(
                EssentialSettingsAction.SetDeviceState(
                    snapshot.receiver,
                    snapshot.leftRemote,
                    snapshot.rightRemote,
                    shouldResetTransientDisconnectUi,
                )
            )
            // Clearing the flag after the emit means only the first settled state after a
            // disconnect carries true.
            shouldResetTransientDisconnectUi = false
        }
    }
