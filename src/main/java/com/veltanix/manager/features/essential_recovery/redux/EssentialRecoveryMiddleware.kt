/*
 * Holds the time limits for the recovery flow's mount-window waits and status queries, plus a
 * helper that turns an exception into a log string taken from the innermost cause in its chain.
 *
 * Runs the Essential receiver repair when a StartRepair action is dispatched and passes every
 * other action on unchanged. A coroutine finds the receiver and tries to leave the bootloader. It
 * then finds the receiver again by serial or by USB ports and reads its MCU status. Only when that
 * status is not confirmed running does it flash firmware, exit the bootloader, check the receiver
 * again and update the docked remotes. A single RepairReport travels through all steps, collecting
 * failed steps and whether firmware loaded, and is read for analytics when the attempt throws. The
 * USB port numbers are captured before any bootloader exit, because later lookups match the
 * receiver by those ports.
 */
package com.veltanix.manager.features.essential_recovery.redux

import com.veltanix.logger.Logger
import com.veltanix.manager.features.analytics.AnalyticsManager
import com.veltanix.manager.features.app_navigation.HomeEssentialScreenRouteKey
import com.veltanix.manager.features.app_navigation.Navigator
import com.veltanix.manager.features.essential_actions.exitBootloader
import com.veltanix.manager.features.essential_actions.updateFirmwares
import com.veltanix.manager.features.essential_update.EssentialFirmwareBundle
import com.veltanix.manager.features.essential_update.EssentialFirmwareCatalog
import com.veltanix.manager.features.essential_update.EssentialFirmwareRelease
import com.veltanix.manager.features.essential_update.dockedRemotesNeedingRelease
import com.veltanix.manager.features.essential_update.flashFirmwareTargets
import com.veltanix.manager.features.essential_update.remoteStillNeedsUpdate
import com.veltanix.manager.features.essential_update.redux.firmwareTargets
import com.veltanix.manager.features.essential_usb.EssentialReceiverMcuStatus
import com.veltanix.manager.features.essential_usb.EssentialUsbService
import com.veltanix.manager.features.phase_selection.PhaseSelectionService
import com.veltanix.manager.utils.Middleware
import com.veltanix.sdk.product.essential.EssentialReceiver

import java.util.concurrent.CancellationException

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The mount-window deadline for the recovery path's own USB handling.
 */
internal val recoveryPhaseMountTimeout = 5.seconds

/**
 * The longer mount window of the recovery path.
 */
internal val recoveryRebootMountTimeout = 10.seconds

/**
 * How often one mount-window wait polls to see whether the receiver is back yet.
 */
internal val recoveryPhaseMountPollInterval = 250.milliseconds

/**
 * The cap on any one status query in the recovery flow.
 */
internal val recoveryStatusTimeout = 5.seconds

/**
 * Describes [this] by the deepest cause in its cause chain.
 */
internal fun Throwable.toLogMessage(): String {
    // Follows cause links until one is null, so a wrapper around an IOException logs the
    // IOException, and an exception with no cause logs itself.
    val leaf = generateSequence<Throwable>(this) { it.cause }.lastOrNull()
        ?: return this.toString()
    return leaf.toString()
}

class EssentialRecoveryMiddleware(
    private val coroutineScope: CoroutineScope,
    private val navigator: Navigator,
    private val phaseSelectionService: PhaseSelectionService,
    private val essentialUsbService: EssentialUsbService,
    private val firmwareCatalog: EssentialFirmwareCatalog,
    private val analyticsManager: AnalyticsManager
) : Middleware<EssentialRecoveryAction, Any> {

    /**
     * StartRepair is handled here and never passed to context.next, so later middleware and
     * reducers never see it.
     */
    override fun onDispatched(
        context: Middleware.Context<EssentialRecoveryAction, Any>,
        action: EssentialRecoveryAction
    ) {
        when (action) {
            is EssentialRecoveryAction.StartRepair -> handleStartRepairAction(context)
            else -> context.next(action)
        }
    }

    private fun handleStartRepairAction(
        context: Middleware.Context<EssentialRecoveryAction, Any>
    ) {
        // Runs in the injected scope, so onDispatched returns at once and repair progress reaches
        // the store later through context.next.
        coroutineScope.launch {
            // Created before any step so that logRepairError sees every failure recorded up to the
            // point of the throw.
            val report = RepairReport()
            try {
                // Report that the repair has started, with no progress value yet
                context.next(EssentialRecoveryAction.RepairProgress(null))
                // When no receiver is found, this throws and takes the same catch path as any other
                // failure.
                val receiver = resolveRepairReceiver() ?: throw RecoveryException(RepairFailureReason.NO_RECEIVER)
                // Run the repair while the USB service holds the firmware repair
                // and phase auto-selection is paused.
                essentialUsbService.holdingFirmwareRepair {
                    phaseSelectionService.withAutoSelectionPaused { repair(context, receiver, report) }
                }
            } catch (error: Throwable) {
                // Cancellation is rethrown so that cancelling the scope is never reported as a
                // repair error.
                if (error is CancellationException) throw error
                Logger.error("Error while recovering Essential firmware", error)
                logRepairError(error, report)
                // Uses "no serial" when the receiver state or its serial number is null.
                val serial = essentialUsbService.receiverState().value?.serialNumber ?: "no serial"
                context.next(EssentialRecoveryAction.RepairFailed(receiverSerialNumber = serial))
            }
        }
    }

    private fun logRepairError(error: Throwable, report: RepairReport) {
        // Properties are taken from the report at failure time; firmwareAvailable is still null if
        // the throw came before runFirmwareUpdate.
        val properties =
            recoveryRepairErrorProperties(
                error,
                report.failures.map { it.stepName },
                report.firmwareAvailable
            )
        // Logged from a new coroutine in the same scope, so the failed repair coroutine finishes
        // without waiting for analytics.
        coroutineScope.launch {
            analyticsManager.logEvent("phase_ess_recovery_repair_error", properties)
        }
    }

    /**
     * One repair attempt.
     *
     * - Bootloader mode: flash the latest firmware release, exit the bootloader, then update the
     *   docked remotes.
     * - App running: nothing is flashed.
     *
     * Every step inside the bootloader repair is treated as optional so a failure in one does not
     * block the rest. The repair fails when the receiver does not come back after leaving the
     * bootloader, or when the bootloader repair leaves it unrecovered. Afterwards it navigates to the
     * Essential home screen.
     */
    private suspend fun repair(
        context: Middleware.Context<EssentialRecoveryAction, Any>,
        receiver: EssentialReceiver,
        report: RepairReport
    ) {
        // Empty when nothing is mounted, which turns off port matching in selectReplacedReceiver
        // for the rest of this attempt.
        val portNumbers = receiver.mountedDevice().value?.portNumbers() ?: emptyList()
        // A failure here is swallowed and not added to the report, so it neither stops the repair
        // nor shows up in analytics.
        tryExitBootloaderBeforeRepair(receiver)

        // A receiver that does not come back turns into a RecoveryException, which is caught and
        // logged in handleStartRepairAction.
        val repairedReceiver =
            resolveRepairReceiver(
                timeout = recoveryRebootMountTimeout,
                expectedPortNumbers = portNumbers
            )
                ?: throw RecoveryException(RepairFailureReason.NOT_BACK_AFTER_EXIT)

        // A confirmed running status skips all flashing and goes straight to navigation; any other
        // status, such as bootloader or unreachable, runs the full bootloader repair.
        when (awaitMcuStatus(repairedReceiver).isConfirmedRunning) {
            false ->
                repairBootloaderMode(
                    context = context,
                    receiver = repairedReceiver,
                    portNumbersBeforeExit = portNumbers,
                    report = report
                )
            true -> Unit
        }
        // Reached only when nothing threw, so a failed repair leaves the current screen in place.
        navigator.goTo(HomeEssentialScreenRouteKey(), true)
    }

    // --- Receiver lifecycle -----------------------------------------------------------------

    /**
     * Resolves the repair target after USB events: the selected receiver when it matches the
     * expected serial, otherwise a receiver mounted on the same USB ports. Polls until [timeout].
     */
    private suspend fun resolveRepairReceiver(
        timeout: Duration = recoveryPhaseMountTimeout,
        expectedPortNumbers: List<UShort> = emptyList()
    ): EssentialReceiver? {
        // The serial is read once, before polling; when it is null, isOpenedRepairReceiver accepts
        // any open receiver.
        val expectedSerialNumber = essentialUsbService.receiverState().value?.serialNumber
        // Fast path: an already selected, open receiver is returned without refreshing or waiting.
        selectedRepairReceiver(expectedSerialNumber)?.let { return it }
        // Each pass refreshes the selection, then tries a serial match before a port match; null
        // comes back when the timeout runs out.
        return withTimeoutOrNull(timeout) {
            while (true) {
                phaseSelectionService.refreshSelection()
                (
                    selectedRepairReceiver(expectedSerialNumber)
                        ?: selectReplacedReceiver(expectedPortNumbers)
                )?.let { return@withTimeoutOrNull it }
                delay(recoveryPhaseMountPollInterval)
            }
            null
        }
    }

    /**
     * Only the receiver held in the USB service's current state is considered here.
     */
    private fun selectedRepairReceiver(expectedSerialNumber: String?): EssentialReceiver? =
        essentialUsbService.receiverState().value
            ?.executor
            ?.takeIf { receiver ->
                isOpenedRepairReceiver(
                    receiver,
                    expectedSerialNumber
                )
            }

    private fun selectReplacedReceiver(expectedPortNumbers: List<UShort>): EssentialReceiver? {
        // Without this guard, an empty expected list would match a receiver whose own mounted port
        // list is empty.
        if (expectedPortNumbers.isEmpty()) return null
        // Takes the first EssentialReceiver entry whose port list is exactly equal, order included
        // ([1, 4] does not match [4, 1]), and whose device is open.
        return phaseSelectionService.availableEntries.value
            .firstNotNullOfOrNull { entry ->
                val receiver = entry.underlyingProduct as? EssentialReceiver ?: return@firstNotNullOfOrNull null
                receiver
                    .takeIf {
                        it.mountedDevice().value?.portNumbers() ==
                            expectedPortNumbers &&
                            it.openDevice().value?.isClosed == false
                    }
                    ?.let { entry to it }
            }?.also { (entry, _) -> phaseSelectionService.selectEntry(entry.serialNumber) }
            ?.second
    }

    /**
     * The receiver is accepted when its serial matches the expected one, its locked serial matches,
     * or it reports a known bootloader alias (for example `00f1-01f1-1-2-1`), and it still has a
     * mounted, open USB handle.
     */
    private fun isOpenedRepairReceiver(
        receiver: EssentialReceiver,
        expectedSerialNumber: String?
    ): Boolean {
        val infos = receiver.infos()
        val confirmedEssentialIdentity =
            when {
                // With no expected serial, identity is never checked.
                expectedSerialNumber == null ||
                    infos.serialNumber == expectedSerialNumber -> true

                // Accepts a receiver whose locked serial matches, even when the serial it reports
                // now differs.
                receiver.lockedSerialNumber == expectedSerialNumber -> true

                else ->
                    infos.serialNumber == "00f1-01f1-1-2-1" ||
                        infos.serialNumber.startsWith("00f1-01f1")
            }
        // Identity alone is not enough: a missing mounted device or a missing or closed open
        // device rejects the receiver.
        return confirmedEssentialIdentity &&
            receiver.mountedDevice().value != null &&
            receiver.openDevice().value?.isClosed == false
    }

    private suspend fun tryExitBootloaderBeforeRepair(receiver: EssentialReceiver) {
        // Leaves at once unless the service state for this exact instance, or the receiver itself,
        // reports DFU.
        if (!isReceiverInBootloader(receiver)) return
        try {
            // The argument is 2 when the receiver reports isDfu and 3 otherwise.
            val result = receiver.exitBootloader(if (receiver.isDfu) 2 else 3)
            if (result.isSuccess) {
                // The selection is refreshed only after a successful exit; a failed Result leaves
                // it unchanged for the lookup that follows.
                delay(1_000)
                phaseSelectionService.refreshSelection()
            }
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
        }
    }

    // --- Repair steps -------------------------------------------------------------------------

    /** Full bootloader-mode repair: flash, exit the bootloader, then update the docked remotes. */
    private suspend fun repairBootloaderMode(
        context: Middleware.Context<EssentialRecoveryAction, Any>,
        receiver: EssentialReceiver,
        portNumbersBeforeExit: List<UShort>,
        report: RepairReport
    ) {
        // Sends RepairProgress(null) downstream before the firmware step begins.
        context.next(EssentialRecoveryAction.RepairProgress(null))
        val failures = report.failures
        // Null when there is no release, the bundle fails to load or is empty, or flashing fails;
        // the steps below run either way.
        val firmware = runFirmwareUpdate(context, receiver, report)
        // Both exits run whatever the flash result was, and each records its own failure under its
        // step name.
        runRecoveryStep("exit bootloader STM", failures) {
            receiver.exitBootloader(2).getOrThrow()
            true
        }
        runRecoveryStep("exit bootloader NRF", failures) {
            receiver.exitBootloader(3).getOrThrow()
            true
        }
        // The refresh runs as a step, so an exception from it is recorded instead of ending the
        // repair.
        runRecoveryStep("refresh selection", failures) {
            delay(1_500)
            phaseSelectionService.refreshSelection()
            true
        }
        // A null result does not throw here; it makes receiverResponsive false below.
        val repairedReceiver =
            resolveRepairReceiver(
                timeout = recoveryRebootMountTimeout,
                expectedPortNumbers = portNumbersBeforeExit
            )
        val postRebootStatus = repairedReceiver?.let { awaitMcuStatus(it) }
        // receiverResponsive is false when no receiver resolved or its status is unreachable. A
        // non-null reason throws, carrying every recorded failure.
        repairFailureReason(
            hasFailedStep = failures.isNotEmpty(),
            isReceiverBack = postRebootStatus?.isUnreachable == false,
            isInBootloader = postRebootStatus?.isInBootloader == true
        )?.let { reason ->
            throw unrecoveredException(reason, failures)
        }
        // Remotes are updated only after a successful flash and a confirmed running receiver.
        if (
            firmware != null &&
            repairedReceiver != null &&
            postRebootStatus?.isConfirmedRunning == true
        ) {
            // A throwaway list, so a remote-update failure is logged but never reaches the report
            // and never fails the repair.
            runRecoveryStep("remote update", mutableListOf()) {
                updateDockedRemotes(context, repairedReceiver, firmware)
            }
        }
    }

    private suspend fun runFirmwareUpdate(
        context: Middleware.Context<EssentialRecoveryAction, Any>,
        receiver: EssentialReceiver,
        report: RepairReport
    ): RepairFirmware? {
        val release = firmwareCatalog.latestRelease()
        val bundle =
            release?.let {
                // A load failure is only logged; the bundle becomes null and firmwareAvailable
                // becomes false.
                runCatching {
                    firmwareCatalog.loadBundle(
                        release = it,
                        includeStm = true,
                        includeNrf = true
                    )
                }.onFailure { e ->
                    Logger.warn("Essential repair firmware could not be read: $e")
                }.getOrNull()
            }
        // Also false when there is no release, since the bundle is then null.
        report.firmwareAvailable = bundle != null && !bundle.isEmpty
        if (release == null || bundle == null || bundle.isEmpty) {
            Logger.warn("No Essential firmware available for repair")
            return null
        }
        val updated =
            runRecoveryStep(
                "firmware update",
                report.failures
            ) {
                // Flashing happens inside withFirmwareFlash; getOrThrow turns a failed Result into
                // a "firmware update" failure.
                essentialUsbService
                    .withFirmwareFlash {
                        firmwareFlash(
                            executor = receiver,
                            bundle = bundle,
                            context = context
                        )
                    }.getOrThrow()
                true
            }
        // Release and bundle are kept only after a successful flash, for the remote version check
        // and images.
        return if (updated) RepairFirmware(release, bundle) else null
    }

    /**
     * Updates the docked remotes that still need the release's version. Returns `false` when the
     * bundle has no NRF image or no remote needs updating.
     */
    private suspend fun updateDockedRemotes(
        context: Middleware.Context<EssentialRecoveryAction, Any>,
        receiver: EssentialReceiver,
        firmware: RepairFirmware
    ): Boolean {
        if (firmware.bundle.nrf == null) return false
        context.next(EssentialRecoveryAction.RepairProgress(null))
        // Remotes are compared against this release version, and the same version is passed to the
        // verify hook.
        val targetVersion = firmware.release.version
        val remotes = receiver.dockedRemotesNeedingRelease(targetVersion)
        if (remotes.isEmpty()) return false

        Logger.info(
            "Essential repair updates the docked remotes: ${remotes.joinToString()}"
        )
        // Turns flash callbacks into progress actions; the initial state is sent before any
        // flashing starts.
        val progress = RepairRemotesProgress(remotes)
        context.next(progress.current())
        essentialUsbService
            .flashFirmwareTargets(
                targets = remotes.flatMap { it.firmwareTargets(firmware.bundle) },
                onProgress = { totalProgress ->
                    context.next(progress.onProgress(totalProgress))
                },
                onOperation = { operation ->
                    logRepairOperation(operation)
                    context.next(progress.onOperation(operation))
                },
                isStillNeeded = { remote, target -> remote.remoteStillNeedsUpdate(target, targetVersion) },
                receiverExecutor = receiver
            ).getOrThrow()
        return true
    }

    /**
     * Flashes the bundle's STM and NRF firmware onto [executor], reporting progress to the next
     * middleware step; returns the Result of updateFirmwares unchanged.
     */
    private suspend fun firmwareFlash(
        executor: EssentialReceiver,
        bundle: EssentialFirmwareBundle,
        context: Middleware.Context<EssentialRecoveryAction, Any>,
    ): Result<Unit> =
        executor.updateFirmwares(
            stmFirmware = bundle.stm,
            nrfFirmware = bundle.nrf,
            onProgress = { p -> context.next(EssentialRecoveryAction.RepairProgress(progression = p)) },
            onOperation = ::logRepairOperation,
        )

    private fun logRepairOperation(operationName: String) {
        Logger.info("Essential repair operation transition: $operationName")
    }

    /**
     * Runs one optional repair step, isolating its failure so the remaining steps still run. Returns
     * whether the step actually attempted its action — `false` for a silent skip (e.g. no updatable
     * remotes) as well as a failed action — so callers can tell an attempted repair from a no-op. A
     * cancellation always propagates; only genuine failures are swallowed and recorded.
     */
    private suspend fun runRecoveryStep(
        stepName: String,
        failures: MutableList<RecoveryFailure>,
        block: suspend () -> Boolean
    ): Boolean =
        try {
            // true logs the step as completed, false as skipped.
            val attempted = block()
            if (attempted) {
                Logger.info("Essential recovery step '$stepName' completed")
            } else {
                Logger.info("Essential recovery step '$stepName' skipped")
            }
            attempted
        } catch (error: Throwable) {
            // Cancellation is never recorded as a failed step.
            if (error is CancellationException) throw error
            failures += RecoveryFailure(stepName = stepName, cause = error)
            Logger.warn(
                "Essential recovery step '$stepName' failed: ${error.toLogMessage()}"
            )
            false
        }

    /** Waits up to [recoveryStatusTimeout] for the receiver's MCU status. */
    private suspend fun awaitMcuStatus(receiver: EssentialReceiver): EssentialReceiverMcuStatus =
        essentialUsbService.awaitRunningMcuStatus(receiver, recoveryStatusTimeout)

    /**
     * == binds tighter than ||, so this is (state for this exact instance reports DFU) ||
     * receiver.isDfu.
     */
    private fun isReceiverInBootloader(receiver: EssentialReceiver): Boolean =
        essentialUsbService.receiverState().value
            ?.takeIf { it.executor === receiver }
            ?.isInDfu == true || receiver.isDfu

    private fun unrecoveredException(
        reason: RepairFailureReason,
        failures: List<RecoveryFailure>
    ): RecoveryException {
        // Example: with reason message M and failures a(e1), b(e2), the message reads
        // "...receiver: M. Failures: a: e1, b: e2", using toLogMessage for each cause.
        val message =
            buildString {
                append("Essential recovery did not recover the receiver: ${reason.message}")
                if (failures.isNotEmpty()) {
                    append(". Failures: ")
                    append(
                        failures.joinToString {
                            "${it.stepName}: ${it.cause.toLogMessage()}"
                        }
                    )
                }
            }
        // The first failure becomes the cause and the rest are attached as suppressed; with no
        // failures there is neither.
        val exception = RecoveryException(reason, message, failures.firstOrNull()?.cause)
        failures.drop(1).forEach { exception.addSuppressed(it.cause) }
        return exception
    }

    /**
     * Pairs a step name with the exception that ended that step.
     */
    private data class RecoveryFailure(
        val stepName: String,
        val cause: Throwable
    )

    /**
     * Release and bundle from a flash that succeeded, kept for the docked-remote update.
     */
    private class RepairFirmware(
        val release: EssentialFirmwareRelease,
        val bundle: EssentialFirmwareBundle
    )

    /**
     * Collects the failed steps of a repair attempt and whether the repair firmware could be
     * loaded.
     */
    private class RepairReport {
        /**
         * Appended to by runRecoveryStep and read by logRepairError and unrecoveredException.
         */
        val failures: MutableList<RecoveryFailure> = mutableListOf()
        /**
         * Stays null until runFirmwareUpdate sets it.
         */
        var firmwareAvailable: Boolean? = null
    }
}
