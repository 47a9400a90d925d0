/*
 * Feeds every remote's update phases, in list order, into one shared mapper and turns its output
 * into RepairProgress actions. Operations change the shown step and may raise progression to the
 * mapper's floor, while progress events map story progress.
 */
package com.veltanix.manager.features.essential_recovery.redux

import com.veltanix.manager.features.essential_update.redux.EssentialUpdateDevice
import com.veltanix.manager.features.essential_update.redux.EssentialUpdateProgressMapper
import com.veltanix.manager.features.essential_update.redux.updatePhases

import org.jetbrains.compose.resources.StringResource

/**
 * Maps the update story's operations and progress onto the recovery's progress/step fields.
 * Progress is monotonic: it never moves backwards.
 */
internal class RepairRemotesProgress(remotes: List<EssentialUpdateDevice>) {
    private val mapper = EssentialUpdateProgressMapper(
        remotes.flatMap { it.updatePhases },
        true
    )
    /**
     * Starts at 0 and is only ever raised through maxOf.
     */
    private var progression = 0f
    private var step: StringResource = mapper.preparingStep

    /**
     * Builds a fresh action from both fields, so it can report the preparing step before any event
     * arrives.
     */
    fun current() = EssentialRecoveryAction.RepairProgress(progression, step)

    fun onOperation(operationName: String): EssentialRecoveryAction.RepairProgress {
        step = mapper.onOperation(operationName)
        val floor = mapper.progressFloor()
        // A null floor leaves progression as is; at 0.4 with a floor of 0.3 it stays 0.4.
        if (floor != null) progression = maxOf(progression, floor)
        return current()
    }

    fun onProgress(storyProgress: Float): EssentialRecoveryAction.RepairProgress {
        // A mapped value below the current one, such as 0.2 after 0.5, is ignored.
        progression = maxOf(progression, mapper.mapProgress(storyProgress))
        return current()
    }
}
