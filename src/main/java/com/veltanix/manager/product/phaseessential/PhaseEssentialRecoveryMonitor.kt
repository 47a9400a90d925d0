/*
 * Watches the Essential receiver and its left and right remotes through three flows launched in
 * the given scope at construction. Each flow turns a state update into the stuck device or null,
 * then groups updates into episodes by serial number, yielding the device with a handled flag. For
 * an unhandled stuck device it sends an exit-bootloader command through the receiver's executor,
 * waits for the device to settle, and then refreshes the shared phase selection. Only the receiver
 * flow reports a caution; the remote flows never call report.
 */
package com.veltanix.manager.product.phaseessential

import com.veltanix.logger.Logger
import com.veltanix.manager.features.device_recovery.StuckDeviceMonitor
import com.veltanix.manager.features.essential_actions.exitBootloader
import com.veltanix.manager.features.essential_usb.EssentialReceiverState
import com.veltanix.manager.features.essential_usb.EssentialRemoteState
import com.veltanix.manager.features.essential_usb.EssentialRemoteStates
import com.veltanix.manager.features.essential_usb.EssentialUsbService
import com.veltanix.manager.features.phase_selection.PhaseSelectionService
import com.veltanix.manager.product.ProductFamily
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Watches the Essential USB receiver and its paired remotes for devices that are stuck in
 * bootloader mode, asks them to exit it once per stuck episode, and flags a receiver that is
 * still stuck afterwards. Exiting bootloader reboots the device, so after a short settle delay
 * the selection is refreshed before anything is verified.
 */
class PhaseEssentialRecoveryMonitor(
    scope: CoroutineScope,
    phaseSelectionService: PhaseSelectionService,
    private val essentialUsbService: EssentialUsbService,
) : StuckDeviceMonitor(phaseSelectionService) {
    override val family: ProductFamily
        get() = PhaseEssential

    init {
        // Stuck episodes are keyed by serial number, so a different device gets its own attempt.
        observeReceiver(scope)
        // Remotes are reached through the receiver on their own destination (6 = left, 10 = right).
        observeRemote(scope, "left", 6, EssentialRemoteStates::left)
        observeRemote(scope, "right", 10, EssentialRemoteStates::right)
    }

    /**
     * Handled pairs take neither branch, so repeated emissions within one episode send no second
     * exit command and leave the last reported caution unchanged until the receiver leaves DFU or
     * disconnects.
     */
    private fun observeReceiver(scope: CoroutineScope): Job =
        essentialUsbService
            .receiverState()
            .map { it?.takeIf { receiver -> receiver.isInDfu } }
            .stuckEpisodes { it.serialNumber }
            .onEach { (receiver, handled) ->
                when {
                    // No receiver in DFU (or none connected): clear the caution.
                    receiver == null -> report(false)

                    !handled -> exitReceiverBootloader(receiver)
                }
            }.launchIn(scope)

    /**
     * Logs, sends the exit, waits BOOTLOADER_SETTLE, refreshes the selection, and only then
     * verifies. The report at the end replaces the caution with the verified result.
     */
    private suspend fun exitReceiverBootloader(receiver: EssentialReceiverState) {
        val serial = receiver.serialNumber
        Logger.info(
            "Bootloader check: receiver s/n: $serial, isInDfu: true, radio only: ${receiver.isNrfInBootloader}",
        )
        // The exit destination depends on whether the MCU itself is in DFU; a failed query counts as not.
        val mcuDead = runCatching { receiver.executor.isDfu }.getOrDefault(false)
        // For example, isDfu returning true gives destination 2; returning false or throwing gives
        // 3.
        val destination = if (mcuDead) 2 else 3
        // The block always yields true, so the command's own result is not checked here; the
        // verification after the settle delay decides the caution instead.
        exitOrWarn("bootloader for receiver $serial") {
            receiver.executor.exitBootloader(destination)
            true
        }
        // Let the exited device reboot before querying it, so a transient "in DFU" answer is not
        // taken for a stuck device.
        delay(BOOTLOADER_SETTLE)
        phaseSelectionService.refreshSelection()
        // A still-stuck receiver raises the caution. Any other outcome clears it, even if one was
        // raised earlier.
        if (isStillInBootloader(receiver)) {
            Logger.warn("Error exiting Bootloader mode automatically for receiver $serial")
            report(true)
        } else {
            report(false)
        }
    }

    /**
     * Whether [receiver] is still in a bootloader after exiting it.
     *
     * - If only the radio was in bootloader, the receiver must report a confirmed running MCU
     *   status within [RADIO_EXIT_VERIFY_TIMEOUT]; anything else counts as still stuck.
     * - Otherwise the current receiver state decides: still in DFU means still stuck.
     */
    private suspend fun isStillInBootloader(receiver: EssentialReceiverState): Boolean =
        when {
            receiver.isNrfInBootloader -> {
                // Suspends for up to five seconds, so the caution is decided at most that long
                // after the refresh.
                val status = essentialUsbService.awaitRunningMcuStatus(receiver.executor, RADIO_EXIT_VERIFY_TIMEOUT)
                !status.isConfirmedRunning
            }
            // No receiver present counts as not in bootloader.
            else -> essentialUsbService.receiverState().value?.isInDfu ?: false
        }

    /**
     * The selector picks one side out of each remote-states update, so the same flow logic serves
     * both remotes with only the name and destination differing. A null remote takes no action
     * here.
     */
    private fun observeRemote(
        scope: CoroutineScope,
        remoteName: String,
        destination: Int,
        remoteOf: (EssentialRemoteStates) -> EssentialRemoteState?,
    ): Job =
        essentialUsbService
            .remoteStates()
            .map { states -> remoteOf(states)?.takeIf { remote -> remote.isInBootloader } }
            .stuckEpisodes { it.serialNumber }
            .onEach { (remote, handled) ->
                if (!handled && remote != null) {
                    remote.exitRemoteBootloader(remoteName, destination)
                }
            }.launchIn(scope)

    private suspend fun EssentialRemoteState.exitRemoteBootloader(remoteName: String, destination: Int) {
        // The exit is sent through the connected receiver; without one there is nothing to do.
        val receiver = essentialUsbService.receiverState().value?.executor ?: return
        // Used only in the log text, so a remote without a serial number still gets an exit
        // attempt.
        val serial = serialNumber ?: "unknown"
        val exited = exitOrWarn("bootloader for $remoteName remote $serial") {
            receiver.exitBootloader(destination).isSuccess
        }
        // When the exit does not succeed, no settle delay or refresh follows, and no second
        // attempt is made within the same episode.
        if (!exited) return
        // Let the exited remote reboot before refreshing: see exitReceiverBootloader.
        delay(BOOTLOADER_SETTLE)
        phaseSelectionService.refreshSelection()
    }

    private companion object {
        /** How long to wait for a confirmed running MCU status after a radio-only exit. */
        val RADIO_EXIT_VERIFY_TIMEOUT = 5.toDuration(DurationUnit.SECONDS)

        /** Pause after exiting bootloader so the rebooting device settles before refreshing. */
        val BOOTLOADER_SETTLE = 1000.toDuration(DurationUnit.MILLISECONDS)
    }
}
