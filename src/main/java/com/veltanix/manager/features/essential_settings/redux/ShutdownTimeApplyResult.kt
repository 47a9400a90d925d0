/*
 * Applies one shutdown time to a receiver as a fixed sequence of calls, rethrowing the first
 * failed result so that later calls are never sent.
 */
package com.veltanix.manager.features.essential_settings.redux

import com.veltanix.manager.features.essential_actions.saveRegisters
import com.veltanix.manager.features.essential_actions.updateRemoteShutdownTime
import com.veltanix.sdk.product.essential.DeckId
import com.veltanix.sdk.product.essential.EssentialReceiver

internal class ShutdownTimeApplyResult(
    private val receiver: EssentialReceiver,
    private val shutdownTimeMs: Int,
) {
    suspend fun execute() {
        // Writes the shutdown time to both decks, then persists the registers.
        receiver.updateRemoteShutdownTime(DeckId.A, shutdownTimeMs).getOrThrow()
        receiver.updateRemoteShutdownTime(DeckId.B, shutdownTimeMs).getOrThrow()
        // Saving comes last, so it happens only after both deck updates have succeeded.
        receiver.saveRegisters().getOrThrow()
    }
}
