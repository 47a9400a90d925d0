/*
 * Intercepts essential-update actions, turns them into dialog side effects and background flashing
 * jobs, and forwards everything else unchanged through context.next. Forced updates start from
 * dropped files that the force-update service approves, then flash a bundle of STM and NRF
 * binaries. Device updates come from a confirmation dialog and flash per-device targets from the
 * firmware catalog. Both paths share runUpdate, which owns the progress dialog, the stall timer
 * and the final success or error dialog, all driven by callbacks from the USB service's flashing
 * calls.
 */
package com.veltanix.manager.features.essential_update.redux

import com.veltanix.logger.Logger
import com.veltanix.manager.features.essential_update.EssentialFirmwareBundle
import com.veltanix.manager.features.essential_update.EssentialFirmwareCatalog
import com.veltanix.manager.features.essential_update.EssentialForceUpdateService
import com.veltanix.manager.features.essential_update.essentialFirmwareBytes
import com.veltanix.manager.features.essential_update.flashFirmwareBundle
import com.veltanix.manager.features.essential_update.flashFirmwareTargets
import com.veltanix.manager.features.essential_update.remoteStillNeedsUpdate
import com.veltanix.manager.features.essential_usb.EssentialUsbService
import com.veltanix.manager.ui_components.dialogBox.DialogBoxLoadingType
import com.veltanix.manager.ui_components.dialogBox.DialogBoxStateItem
import com.veltanix.manager.ui_components.updates.deviceUpdateConfirmationDialog
import com.veltanix.manager.utils.Middleware
import com.veltanix.phase_manager.resources.Res
import com.veltanix.phase_manager.resources.update_modal_error_title
import com.veltanix.phase_manager.resources.update_modal_progress_description
import com.veltanix.phase_manager.resources.update_modal_progress_title
import com.veltanix.phase_manager.resources.update_modal_success_title
import com.veltanix.sdk.product.essential.DeckId
import com.veltanix.sdk.product.essential.EssentialReceiver
import com.veltanix.sdk.product.essential.dfu.EssentialUpdateTarget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.jetbrains.compose.resources.StringResource
import kotlin.math.max

/**
 * Holds no mutable fields; each update keeps its progress state in locals captured by runUpdate's
 * closures, so two overlapping updates would not share progress values.
 */
class EssentialUpdateMiddleware(
    private val coroutineScope: CoroutineScope,
    private val essentialUsbService: EssentialUsbService,
    private val forceUpdateService: EssentialForceUpdateService,
    private val firmwareCatalog: EssentialFirmwareCatalog,
) : Middleware<EssentialUpdateAction, EssentialUpdateSideEffect> {

    /**
     * Runs synchronously on dispatch; the flashing itself is launched on coroutineScope, so this
     * returns before any firmware is written.
     */
    override fun onDispatched(
        context: Middleware.Context<EssentialUpdateAction, EssentialUpdateSideEffect>,
        action: EssentialUpdateAction,
    ) {
        // Handled actions are not passed on here unless their handler calls context.next itself;
        // the start handlers do, while the confirmation and version-history requests stop at this
        // middleware.
        when (action) {
            is EssentialUpdateAction.StartEssentialDeviceUpdate -> handleStartDeviceUpdateAction(
                context,
                action
            )

            is EssentialUpdateAction.RequestEssentialDeviceUpdate -> showDeviceUpdateConfirmation(
                context,
                action
            )

            is EssentialUpdateAction.OnDroppedFilesForForceEssentialUpdate -> handleOnDroppedFilesForForceUpdateAction(
                context,
                action
            )

            // StartForceEssentialUpdate is matched as an object, not with is, because it carries
            // no data.
            EssentialUpdateAction.StartForceEssentialUpdate -> handleStartForceUpdateAction(context)

            is EssentialUpdateAction.RequestShowVersionHistory -> showInformationDialogBox(
                context,
                action
            )

            else -> context.next(action)
        }
    }

    private fun showInformationDialogBox(
        context: Middleware.Context<EssentialUpdateAction, EssentialUpdateSideEffect>,
        action: EssentialUpdateAction.RequestShowVersionHistory,
    ) {
        // Forwards the action's title and description unchanged into an information dialog.
        context.emitSideEffect(
            EssentialUpdateSideEffect.ShowDeviceVersionHistoryDialogBox(
                DialogBoxStateItem.Information(
                    title = action.title,
                    description = action.description,
                )
            )
        )
    }

    private fun showDeviceUpdateConfirmation(
        context: Middleware.Context<EssentialUpdateAction, EssentialUpdateSideEffect>,
        action: EssentialUpdateAction.RequestEssentialDeviceUpdate,
    ) {
        // The version text is computed once, before the dialog exists, so the dialog shows the
        // release as it was when the request arrived.
        val version = action.update.release.version.display()
        context.emitSideEffect(
            EssentialUpdateSideEffect.ShowDeviceUpdateConfirmationDialogBox(
                deviceUpdateConfirmationDialog(
                    version = version,
                    reinstall = action.update.isReinstall,
                    onConfirm = { onDispatched(context, action.update) },
                )
            )
        )
    }

    private fun handleOnDroppedFilesForForceUpdateAction(
        context: Middleware.Context<EssentialUpdateAction, EssentialUpdateSideEffect>,
        action: EssentialUpdateAction.OnDroppedFilesForForceEssentialUpdate,
    ) {
        // The service decides whether the dropped files allow a forced update; this method only
        // turns its Result into side effects and follows-up actions.
        val approvalResult = forceUpdateService.submitFilesDroppedToApproval(action.droppedFiles)

        // On success exceptionOrNull below is null, so exactly one of the success or failure side
        // effects is emitted per drop.
        if (approvalResult.isSuccess) {
            val approval = approvalResult.getOrThrow()
            context.emitSideEffect(EssentialUpdateSideEffect.OnForceEssentialUpdateDroppedFileSuccess)
            // When a force update is possible, the current versions from the action and the
            // approved target version go on as an available update; otherwise only non-empty info
            // is forwarded, and an empty list forwards nothing.
            if (approval.forceUpdatePossible) {
                context.next(
                    EssentialUpdateAction.SetEssentialUpdateAvailable(
                        currentReceiverVersion = action.currentReceiverVersion,
                        currentRemoteAVersion = action.currentRemoteAVersion,
                        currentRemoteBVersion = action.currentRemoteBVersion,
                        targetVersion = approval.targetUpdateVersion!!,
                        forceUpdateInfos = approval.forceUpdateInfos,
                    )
                )
            } else if (approval.forceUpdateInfos.isNotEmpty()) {
                context.next(
                    EssentialUpdateAction.UpdateForceEssentialUpdateInfo(
                        updateInfos = approval.forceUpdateInfos
                    )
                )
            }
        }

        val exception = approvalResult.exceptionOrNull()
        if (exception != null) {
            context.emitSideEffect(EssentialUpdateSideEffect.OnForceEssentialUpdateDroppedFileFailed)
        }
    }

    private fun handleStartForceUpdateAction(
        context: Middleware.Context<EssentialUpdateAction, EssentialUpdateSideEffect>
    ) {
        // The forced firmware takes the receiver and remote descriptors plus the STM and NRF bin
        // files from the service as they are at this moment; onSuccess clears the service only
        // after flashing succeeds.
        handleStartUpdateAction(
            context = context,
            action = EssentialUpdateAction.StartEssentialUpdate(
                firmware = EssentialForcedFirmware(
                    forceUpdateService.receiverUpdateDescriptor,
                    forceUpdateService.remoteUpdateDescriptor,
                    forceUpdateService.stmUpdateBinFile,
                    forceUpdateService.nrfUpdateBinFile,
                ),
                expectRemoteA = isRemoteDocked(DeckId.A),
                expectRemoteB = isRemoteDocked(DeckId.B),
            ),
            onSuccess = forceUpdateService::clear,
        )
    }

    /**
     * Null remote states are dropped before matching, and the check uses each remote's own deck
     * value, so a remote on either side counts for deck A or B; with both states null the result
     * is false.
     */
    private fun isRemoteDocked(deck: DeckId): Boolean = listOfNotNull(
        essentialUsbService.remoteLeftState().value,
        essentialUsbService.remoteRightState().value,
    ).any { it.isDocked && it.deck == deck }

    private fun handleStartUpdateAction(
        context: Middleware.Context<EssentialUpdateAction, EssentialUpdateSideEffect>,
        action: EssentialUpdateAction.StartEssentialUpdate,
        onSuccess: () -> Unit,
    ) {
        val firmware = action.firmware
        Logger.info(
            "Essential update triggered - source: forced files" +
                ", stm: ${firmware.includesStm}" +
                ", nrf: ${firmware.includesNrf}"
        )
        // The start action is forwarded before flashing begins, so later stages see the update as
        // started before any progress arrives.
        context.next(action)
        val progressMapper = EssentialUpdateProgressMapper(
            includeStm = firmware.includesStm,
            includeNrf = firmware.includesNrf,
            expectRemoteA = action.expectRemoteA,
            expectRemoteB = action.expectRemoteB,
        )
        // On success the caller's callback runs first, then SetNoEssentialUpdateAvailable is
        // forwarded; both happen before runUpdate shows the success dialog.
        runUpdate(
            context = context,
            progressMapper = progressMapper,
            onSuccess = {
                onSuccess()
                context.next(EssentialUpdateAction.SetNoEssentialUpdateAvailable)
            },
            flash = { onProgress, onOperation ->
                flashSystem(action, onProgress, onOperation)
            },
        )
    }

    private fun handleStartDeviceUpdateAction(
        context: Middleware.Context<EssentialUpdateAction, EssentialUpdateSideEffect>,
        action: EssentialUpdateAction.StartEssentialDeviceUpdate,
    ) {
        Logger.info(
            "Essential device update triggered" +
                " - devices: ${action.devices.joinToString()}" +
                ", release: ${action.release.version.display()}"
        )
        context.next(action)
        // All devices' update phases are joined in order, so the progress mapper sees the whole
        // run as one sequence, e.g. two devices with two phases each give four phases.
        val phases = action.devices.flatMap { it.updatePhases }
        runUpdate(
            context = context,
            progressMapper = EssentialUpdateProgressMapper(phases, tailAfterEachPhase = true),
            onSuccess = {},
            flash = { onProgress, onOperation ->
                flashDevice(action, onProgress, onOperation)
            },
        )
    }

    /**
     * Shows progress right away, arms the stall timer, then flashes in a coroutine; callers pass
     * the flashing step as a lambda that reports progress fractions and operation names.
     */
    private fun runUpdate(
        context: Middleware.Context<EssentialUpdateAction, EssentialUpdateSideEffect>,
        progressMapper: EssentialUpdateProgressMapper,
        onSuccess: () -> Unit,
        flash: suspend (
            onProgress: (Float) -> Unit,
            onOperation: (String) -> Unit,
        ) -> Result<Unit>,
    ) {
        // Only ever grows: both callbacks take the max with the new value, so a flasher that
        // resets its progress for a new stage never moves the dialog backwards.
        var reportedProgress = 0f
        var operationLabel: StringResource? = progressMapper.preparingStep
        var stallIndicatorJob: Job? = null
        fun emitProgress() = emitUpdateProgressDialog(context, reportedProgress, operationLabel)
        emitProgress()

        // Switches the dialog to an indeterminate progress when no progress is reported for a while.
        fun scheduleStallIndicator() {
            stallIndicatorJob?.cancel()
            // Once progress reaches 1 no new stall job is started, and the cancel above has
            // already removed any pending one.
            if (reportedProgress >= 1f) return
            // If nothing reschedules the job within PROGRESS_STALL_INDICATOR_DELAY, the dialog is
            // re-emitted with a null progress but the latest operation label.
            stallIndicatorJob = coroutineScope.launch {
                delay(PROGRESS_STALL_INDICATOR_DELAY)
                emitUpdateProgressDialog(context, progress = null, operationLabel = operationLabel)
            }
        }
        scheduleStallIndicator()

        // A timeout here is ignored: after RECEIVER_REBOOT_WAIT flashing starts even if the
        // receiver still reports a transient disconnect.
        coroutineScope.launch {
            // Give a rebooting receiver time to come back before flashing starts.
            withTimeoutOrNull(RECEIVER_REBOOT_WAIT) {
                essentialUsbService.receiverTransientDisconnectInProgress().first { !it }
            }

            // Every report re-emits the dialog, but the stall timer is reset only on a real
            // advance; e.g. with 0.5 reported, a mapped 0.50005 is not above 0.5001, so the timer
            // keeps running.
            val onProgress: (Float) -> Unit = { flashProgress ->
                val newProgress = progressMapper.mapProgress(flashProgress)
                val advanced = newProgress > reportedProgress + 0.0001f
                reportedProgress = max(reportedProgress, newProgress)
                emitProgress()
                if (advanced) {
                    scheduleStallIndicator()
                }
            }
            // An operation change always resets the stall timer, and the mapper's progress floor,
            // when present, lifts the bar to the start of the new step.
            val onOperation: (String) -> Unit = { operation ->
                Logger.info("Essential update operation transition: $operation")
                operationLabel = progressMapper.onOperation(operation)
                progressMapper.progressFloor()?.let { floor ->
                    reportedProgress = max(reportedProgress, floor)
                }
                emitProgress()
                scheduleStallIndicator()
            }

            // Both branches cancel the stall job first so a late indeterminate dialog cannot
            // replace the final success or error dialog.
            flash(onProgress, onOperation)
                .onSuccess {
                    Logger.info("Essential update successfully completed")
                    stallIndicatorJob?.cancel()
                    onSuccess()
                    context.emitSideEffect(
                        EssentialUpdateSideEffect.ShowProgressEssentialUpdateDialogBox(
                            DialogBoxStateItem.Loading(
                                title = Res.string.update_modal_success_title,
                                description = Res.string.update_modal_progress_description,
                                loadingType = DialogBoxLoadingType.Success,
                                isClosable = true,
                            )
                        )
                    )
                    // EssentialUpdateSuccess is forwarded only after the success dialog and the
                    // caller's onSuccess.
                    context.next(EssentialUpdateAction.EssentialUpdateSuccess)
                }
                .onFailure { error ->
                    Logger.error("Essential update failed", error)
                    stallIndicatorJob?.cancel()
                    context.emitSideEffect(
                        EssentialUpdateSideEffect.ShowProgressEssentialUpdateDialogBox(
                            DialogBoxStateItem.Loading(
                                title = Res.string.update_modal_error_title,
                                loadingType = DialogBoxLoadingType.Error,
                                actionUrl = SUPPORT_URL,
                            )
                        )
                    )
                    // The error is passed on as its toString text, so its class and message
                    // survive but not the exception object.
                    context.next(EssentialUpdateAction.EssentialUpdateFailed(error = error.toString()))
                }
        }
    }

    /**
     * A bundle that fails to load returns its failure directly and nothing is flashed.
     */
    private suspend fun flashSystem(
        action: EssentialUpdateAction.StartEssentialUpdate,
        onProgress: (Float) -> Unit,
        onOperation: (String) -> Unit,
    ): Result<Unit> = loadBundle(action.firmware)
        .fold(
            onSuccess = { bundle ->
                essentialUsbService.flashFirmwareBundle(bundle, onProgress = onProgress, onOperation = onOperation)
            },
            onFailure = { Result.failure(it) },
        )

    private suspend fun flashDevice(
        action: EssentialUpdateAction.StartEssentialDeviceUpdate,
        onProgress: (Float) -> Unit,
        onOperation: (String) -> Unit,
    ): Result<Unit> = runCatching {
        // runCatching covers both the catalog load and building the targets, so an exception from
        // either becomes a failed Result instead of escaping the coroutine.
        val bundle = firmwareCatalog.loadBundle(
            action.release,
            action.devices.any { it.flashesStm },
            true,
        )
        // Targets keep device order, each device adding its own targets from the shared bundle.
        action.devices.flatMap { it.firmwareTargets(bundle) }
    }.fold(
        onSuccess = { targets ->
            // A reinstall writes every target; otherwise only remotes not yet on the release.
            val shouldWriteTarget: suspend (EssentialReceiver, EssentialUpdateTarget) -> Boolean =
                { receiver, target ->
                    action.isReinstall || receiver.remoteStillNeedsUpdate(target, action.release.version)
                }
            essentialUsbService.flashFirmwareTargets(targets, onProgress, onOperation, shouldWriteTarget)
        },
        onFailure = { Result.failure(it) },
    )

    private suspend fun loadBundle(
        firmware: EssentialForcedFirmware,
    ): Result<EssentialFirmwareBundle> = runCatching {
        // File reads and descriptor lookups run on Dispatchers.IO so reading the binaries does not
        // block the caller's dispatcher.
        withContext(Dispatchers.IO) {
            // For each chip a given bin file wins over the descriptor; with neither present that
            // binary is null in the bundle.
            EssentialFirmwareBundle(
                stm = firmware.stmBinFile?.readBytes()
                    ?: firmware.stmDescriptor?.essentialFirmwareBytes(),
                nrf = firmware.nrfBinFile?.readBytes()
                    ?: firmware.nrfDescriptor?.essentialFirmwareBytes(),
            )
        }
    }

    /**
     * Every progress update replaces the whole dialog state; a null progress gives the
     * indeterminate loading state that the stall timer relies on.
     */
    private fun emitUpdateProgressDialog(
        context: Middleware.Context<EssentialUpdateAction, EssentialUpdateSideEffect>,
        progress: Float?,
        operationLabel: StringResource?,
    ) {
        context.emitSideEffect(
            EssentialUpdateSideEffect.ShowProgressEssentialUpdateDialogBox(
                DialogBoxStateItem.Loading(
                    title = Res.string.update_modal_progress_title,
                    description = Res.string.update_modal_progress_description,
                    currentActionInProcess = operationLabel,
                    loadingType = DialogBoxLoadingType.Loading(progress = progress),
                    isKeepDialogBoxOpeningUntilDone = true,
                )
            )
        )
    }

    /**
     * SUPPORT_URL is attached only to the failure dialog's actionUrl; the success and progress
     * dialogs carry no link.
     */
    private companion object {
        /**
         * Help page linked from the update error dialog.
         */
        private const val SUPPORT_URL =
            "https://support.example/support/home?" +
                "utm_medium=referral&utm_source=desktopapp&utm_campaign=errordialogbox"
    }
}
