/*
 * Runs a device operation's step once per destination, in order, stopping at the first failure.
 */
package com.veltanix.manager.features.essential_settings.redux

internal class DeviceOperationSteps(
    private val run: EssentialSettingsMiddleware.DeviceOperationRun,
    private val middleware: EssentialSettingsMiddleware,
) {
    suspend fun execute() {
        // The receiver is looked up again before each step, not once for the whole run.
        run.destinations.forEach { destination ->
            val receiver = middleware.currentReceiverOrAwaitRecoveryOrNull()
                ?: error("Missing Essential receiver")
            run.step(receiver, destination).getOrThrow()
        }
    }
}
