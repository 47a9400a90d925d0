/*
 * Exposes Essential receiver commands as suspend functions that each return a Result. Most of them
 * hand an operation factory to executeEssentialStory. That function runs the call through
 * runDeviceAction under PHASE_ESSENTIAL_DEVICE_ACTIONS at a chosen tracking level. It builds and
 * awaits the operation via executeStoryAction and unwraps a failed Result with getOrThrow, so
 * runDeviceAction sees the failure as an exception. Firmware updates build Story objects on
 * Dispatchers.IO and run them through executeUpdateStory. That function turns StoryProgress events
 * into progress and operation-name callbacks, then passes the awaited result through
 * recoverStoryGateSkip.
 */
package com.veltanix.manager.features.essential_actions

import com.veltanix.manager.features.analytics.DeviceActionTracking
import com.veltanix.manager.features.analytics.analyzeDeviceAction
import com.veltanix.manager.features.analytics.runDeviceAction
import com.veltanix.manager.product.phaseessential.PHASE_ESSENTIAL_DEVICE_ACTIONS
import com.veltanix.manager.utils.recoverStoryGateSkip
import com.veltanix.sdk.product.essential.DeckId
import com.veltanix.sdk.product.essential.EssentialReceiver
import com.veltanix.sdk.product.essential.dfu.EssentialUpdateHelper
import com.veltanix.sdk.product.essential.dfu.EssentialUpdateTarget
import com.veltanix.sdk.product.essential.parsers.BatteryInfo
import com.veltanix.sdk.product.essential.parsers.CalibrationData
import com.veltanix.sdk.product.essential.parsers.CalibrationDataF6
import com.veltanix.sdk.product.essential.parsers.CalibrationInfo
import com.veltanix.sdk.product.essential.parsers.Color
import com.veltanix.sdk.product.essential.parsers.GeneralStatus
import com.veltanix.sdk.product.essential.parsers.NoisemapKind
import com.veltanix.sdk.product.essential.parsers.RemoteCalibrationOffset
import com.veltanix.sdk.product.essential.parsers.RemoteInfoDescriptor
import com.veltanix.sdk.product.essential.parsers.RemoteRadioData
import com.veltanix.sdk.product.essential.parsers.RemoteSettings
import com.veltanix.sdk.product.essential.parsers.RemoteStats
import com.veltanix.sdk.product.essential.parsers.TimecodeRegisters
import com.veltanix.sdk.product.essential.parsers.UsbCmd
import com.veltanix.sdk.product.essential.parsers.UsbInfo
import com.veltanix.sdk.product.essential.parsers.UserStorage
import com.veltanix.sdk.product.essential.parsers.VinylSpeed
import com.veltanix.sdk.product.operations.BaseOperation
import com.veltanix.sdk.product.operations.ContextKey
import com.veltanix.sdk.product.operations.Operation
import com.veltanix.sdk.product.operations.Story
import com.veltanix.sdk.product.operations.StoryProgress
import com.veltanix.sdk.product.operations.executeOperation
import com.veltanix.sdk.product.operations.executeStory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The timeout and retry defaults (3000 and 2) are forwarded unchanged to the operation. Like the
 * other pure reads, this call passes DeviceActionTracking.NONE, while commands that change the
 * device keep the default ALL.
 */
suspend fun EssentialReceiver.getGeneralStatus(timeout: Long = 3000L, retry: Int = 2): Result<GeneralStatus> =
    executeEssentialStory<GeneralStatus>("getGeneralStatus", DeviceActionTracking.NONE) { fetchGeneralStatusOperation(
        timeout = timeout, retry = retry) }

suspend fun EssentialReceiver.getUserStorage(): Result<UserStorage> =
    executeEssentialStory<UserStorage>("getUserStorage", DeviceActionTracking.NONE) { fetchUserStorageOperation() }

suspend fun EssentialReceiver.getBatteryInfo(): Result<BatteryInfo> =
    executeEssentialStory<BatteryInfo>("getBatteryInfo", DeviceActionTracking.NONE) { fetchBatteryInfoOperation() }

/**
 * The Result carries two RemoteSettings values, exactly as fetchRemoteSettingsOperation produces
 * them.
 */
suspend fun EssentialReceiver.getRemoteSettings(): Result<Pair<RemoteSettings, RemoteSettings>> =
    executeEssentialStory<Pair<RemoteSettings, RemoteSettings>>(
        "getRemoteSettings",
        DeviceActionTracking.NONE
    ) {
        fetchRemoteSettingsOperation() }

/**
 * Passing no tracking argument means this call uses DeviceActionTracking.ALL.
 */
suspend fun EssentialReceiver.getTimecodeInfo(): Result<TimecodeRegisters> =
    executeEssentialStory<TimecodeRegisters>("getTimecodeInfo") { fetchTimecodeInfoOperation() }

suspend fun EssentialReceiver.updateTimecodeBaseFrequency(frequency: Float): Result<Unit> =
    executeEssentialStory<Unit>("updateTimecodeBaseFrequency") { updateTimecodeBaseFrequencyOperation(frequency) }

suspend fun EssentialReceiver.updateTimecodeVinylSpeed(speed: VinylSpeed): Result<Unit> =
    executeEssentialStory<Unit>("updateTimecodeVinylSpeed") { updateTimecodeVinylSpeedOperation(speed) }

suspend fun EssentialReceiver.updateTimecodeMinSpeedThreshold(speed: Float): Result<Unit> =
    executeEssentialStory<Unit>("updateTimecodeMinSpeedThreshold") { updateTimecodeMinSpeedThresholdOperation(speed) }

suspend fun EssentialReceiver.updateRemoteShutdownTime(deckId: DeckId, shutdownTime: Int): Result<Unit> =
    executeEssentialStory<Unit>("updateRemoteShutdownTime") { updateRemoteShutdownTimeOperation(shutdownTime, deckId) }

/**
 * Unlike the other commands, this one builds a BaseOperation inline with the key
 * "updateUserStorage" around the read-modify-write of UpdateUserStorage.kt. The transform maps a
 * UserStorage to the one to store, as setEssentialDeviceName does with copy.
 */
suspend fun EssentialReceiver.updateUserStorage(transform: UserStorage.() -> UserStorage): Result<Unit> =
    executeEssentialStory<Unit>("updateUserStorage") {
        BaseOperation(key = ContextKey("updateUserStorage")) { receiver, context ->
            receiver.updateUserStorage(context) { it.transform() }
        }
    }

suspend fun EssentialReceiver.updateNoisemap(kind: NoisemapKind): Result<Unit> =
    executeEssentialStory<Unit>("updateNoisemap") { updateNoisemapOperation(kind) }


/**
 * Colour writes are tracked with ERRORS_ONLY rather than ALL.
 */
suspend fun EssentialReceiver.updateRemoteColor(deckId: DeckId, colors: List<Color>): Result<Unit> =
    executeEssentialStory<Unit>("updateRemoteColor", tracking = DeviceActionTracking.ERRORS_ONLY) {
        updateRemoteColorOperation(
            colors,
            deckId
        )
    }

suspend fun EssentialReceiver.saveRegisters(): Result<Unit> =
    executeEssentialStory<Unit>("saveRegisters") { saveRegistersOperation() }

suspend fun EssentialReceiver.getUsbInfo(): Result<UsbInfo> =
    executeEssentialStory<UsbInfo>("getUsbInfo", DeviceActionTracking.NONE) { fetchUsbInfoOperation() }

/**
 * Sends UsbCmd.SET_LED_COLOR with the colour as its argument, through the generic USB command
 * operation.
 */
suspend fun EssentialReceiver.updateUsbLedColor(color: Color): Result<Unit> =
    executeEssentialStory<Unit>("updateUsbLedColor", tracking = DeviceActionTracking.ERRORS_ONLY) {
        sendUsbCommandOperation(
            UsbCmd.SET_LED_COLOR,
            color
        )
    }

suspend fun EssentialReceiver.getConnectedRemoteInfo(deckId: DeckId): Result<RemoteInfoDescriptor> =
    executeEssentialStory<RemoteInfoDescriptor>("getConnectedRemoteInfo", DeviceActionTracking.NONE) {
        fetchConnectedRemoteInfoOperation(deckId)
    }

suspend fun EssentialReceiver.getPairedRemoteInfo(deckId: DeckId): Result<RemoteInfoDescriptor> =
    executeEssentialStory<RemoteInfoDescriptor>("getPairedRemoteInfo", DeviceActionTracking.NONE) {
        fetchPairedRemoteInfoOperation(deckId)
    }

suspend fun EssentialReceiver.autoPairRemotes(): Result<Unit> =
    executeEssentialStory<Unit>("autoPairRemotes") { autoPairingOperation() }

suspend fun EssentialReceiver.getRemoteCalibrationOffset(deckId: DeckId): Result<RemoteCalibrationOffset> =
    executeEssentialStory<RemoteCalibrationOffset>("getRemoteCalibrationOffset", DeviceActionTracking.NONE) {
        fetchRemoteCalibrationOffsetOperation(deckId)
    }

suspend fun EssentialReceiver.getRemoteRadioData(deckId: DeckId): Result<RemoteRadioData> =
    executeEssentialStory<RemoteRadioData>("getRemoteRadioData", DeviceActionTracking.NONE) {
        fetchRemoteRadioDataOperation(deckId)
    }

suspend fun EssentialReceiver.getRemoteStats(deckId: DeckId): Result<RemoteStats> =
    executeEssentialStory<RemoteStats>("getRemoteStats", tracking = DeviceActionTracking.ERRORS_ONLY) {
        remoteStatsOperation(deckId)
    }

/**
 * The result type is inferred from debugLogOperation. lastSeen is forwarded so the operation can
 * relate the read to counters the caller already holds.
 */
suspend fun EssentialReceiver.getDebugLog(chip: DebugLogChip, lastSeen: DebugLogCounters?): Result<DebugLogRead> =
    executeEssentialStory("getDebugLog", tracking = DeviceActionTracking.ERRORS_ONLY) {
        debugLogOperation(chip, lastSeen)
    }

suspend fun EssentialReceiver.startRemoteCalibration(): Result<Unit> =
    executeEssentialStory<Unit>("startRemoteCalibration") { startCalibrationOperation() }

suspend fun EssentialReceiver.getRemoteCalibrationStatus(): Result<CalibrationData> =
    executeEssentialStory<CalibrationData>("getRemoteCalibrationStatus", DeviceActionTracking.NONE) {
        fetchCalibrationStatusOperation()
    }

suspend fun EssentialReceiver.getRemoteCalibrationStatusF6(): Result<CalibrationDataF6> =
    executeEssentialStory<CalibrationDataF6>("getRemoteCalibrationStatusF6", DeviceActionTracking.NONE) {
        fetchCalibrationStatusF6Operation()
    }

suspend fun EssentialReceiver.getRemoteCalibrationInfos(): Result<List<CalibrationInfo>> =
    executeEssentialStory<List<CalibrationInfo>>("getRemoteCalibrationInfos", DeviceActionTracking.NONE) {
        fetchCalibrationInfosOperation()
    }

/**
 * The receiver may be null, and then the call fails without touching the device. The name comes
 * from the first source that yields one: the phaseName in user storage if it is not blank,
 * otherwise infos().name, otherwise the literal "Phase Essential".
 */
suspend fun EssentialReceiver?.getEssentialDeviceName(): Result<String> =
    analyzeEssentialAction("getEssentialDeviceName", tracking = DeviceActionTracking.ERRORS_ONLY) {
        val receiver = this ?: return@analyzeEssentialAction Result.failure(Exception("Essential receiver not found"))
        // A failed storage read becomes null here instead of failing the whole call, so the chain
        // falls back to the next name source.
        val userStore = receiver.getUserStorage().getOrNull()
        // isNullOrBlank is true for a null storage, a null name or a name like "  ", so only a
        // real name is returned here, and the non-null assertion cannot see null.
        if (!userStore?.phaseName.isNullOrBlank()) return@analyzeEssentialAction Result.success(userStore?.phaseName!!)
        Result.success(receiver.infos().name ?: "Phase Essential")
    }

suspend fun EssentialReceiver?.setEssentialDeviceName(name: String): Result<Unit> =
    analyzeEssentialAction("setEssentialDeviceName") {
        val receiver = this ?: return@analyzeEssentialAction Result.failure(Exception("Essential receiver not found"))
        // Only phaseName is replaced. Every other UserStorage field is copied through unchanged.
        receiver.updateUserStorage { copy(phaseName = name) }
    }

// Runs the operation built by createOperation as a tracked Essential device action.
private suspend fun <T : Any > EssentialReceiver?.executeEssentialStory(
    name: String,
    tracking: DeviceActionTracking = DeviceActionTracking.ALL,
    createOperation: EssentialReceiver.() -> Operation<EssentialReceiver, T>
): Result<T> =
    runDeviceAction(
        this,
        PHASE_ESSENTIAL_DEVICE_ACTIONS,
        name,
        "Essential receiver not found",
        tracking
    ) { it.executeStoryAction(createOperation).getOrThrow() }

// Reports the outcome of block under the Essential device actions analytics.
suspend fun <T : Any> analyzeEssentialAction(
    name: String,
    tracking: DeviceActionTracking = DeviceActionTracking.ALL,
    block: suspend () -> Result<T>
): Result<T> = analyzeDeviceAction(
    PHASE_ESSENTIAL_DEVICE_ACTIONS,
    name,
    tracking,
    block
)

/**
 * executeOperation comes from UsbProduct. The operation is built with this
 * receiver as its receiver, started, and its deferred result awaited.
 */
suspend fun <T> EssentialReceiver.executeStoryAction(
    createOperation: EssentialReceiver.() -> Operation<EssentialReceiver, T>
): Result<T> = executeOperation(createOperation()).await()

/**
 * The firmware arrays are both optional. This public entry point only adds analytics reporting
 * around updateFirmwaresInternal.
 */
suspend fun EssentialReceiver.updateFirmwares(
    stmFirmware: ByteArray?,
    nrfFirmware: ByteArray?,
    onProgress: (Float) -> Unit,
    onOperation: (String) -> Unit = {},
    enforceMonotonicProgress: Boolean = true
): Result<Unit> = analyzeEssentialAction("updateFirmwares") {
    updateFirmwaresInternal(stmFirmware, nrfFirmware, onProgress, onOperation, enforceMonotonicProgress)
}

private suspend fun EssentialReceiver?.updateFirmwaresInternal(
    stmFirmware: ByteArray?,
    nrfFirmware: ByteArray?,
    onProgress: (Float) -> Unit,
    onOperation: (String) -> Unit,
    enforceMonotonicProgress: Boolean
): Result<Unit> {
    val receiver = this ?: return Result.failure(Exception("Essential receiver not found"))
    // When both images are null, the call succeeds at once, and neither onProgress nor onOperation
    // is ever invoked.
    if (stmFirmware == null && nrfFirmware == null) return Result.success(Unit)

    // lastProgress is shared by every progress report for this update. Each value is clamped to
    // 0..1. With enforceMonotonicProgress, a value below the last one is dropped: after 0.6, a
    // report of 0.4 is ignored, while 1.3 becomes 1.0 and is emitted.
    val operationSink = DistinctOperationNames(onOperation)
    var lastProgress = 0f
    fun emitOverallProgress(progress: Float) {
        val next = progress.coerceIn(0f, 1f)
        if (!enforceMonotonicProgress || next >= lastProgress) {
            lastProgress = next
            onProgress(next)
        }
    }

    // "preparing" and 0 are reported before the story is built, so callers see activity while the
    // update story is being prepared off the calling thread.
    operationSink.emit("preparing")
    emitOverallProgress(0f)
    // Building the story runs on Dispatchers.IO, and any exception becomes a failed Result. A
    // final 1f is emitted only if the story itself succeeds.
    return runCatching {
        withContext(Dispatchers.IO) {
            EssentialUpdateHelper(receiver).updateAllStory(
                stmFirmware = stmFirmware,
                nrfFirmware = nrfFirmware
            )
        }
    }.fold(
        onSuccess = { story ->
            executeUpdateStory(
                receiver = receiver,
                story = story,
                onProgress = { emitOverallProgress(it) },
                onOperation = operationSink::emit
            ).onSuccess { emitOverallProgress(1f) }
        },
        onFailure = { error ->
            Result.failure(error)
        }
    )
}

/**
 * Targets are flashed strictly in list order. receiverForStory is asked for a receiver at each
 * index, so a different receiver can serve each target. With an empty list, the call only emits 1f
 * and succeeds.
 */
suspend fun updateFirmwareTargets(
    targets: List<Pair<EssentialUpdateTarget, ByteArray>>,
    receiverForStory: suspend (index: Int) -> EssentialReceiver?,
    onProgress: (Float) -> Unit,
    onOperation: (String) -> Unit,
    isStillNeeded: suspend (EssentialReceiver, EssentialUpdateTarget) -> Boolean
): Result<Unit> = analyzeEssentialAction("updateFirmwareTargets") {
    // A single DistinctOperationNames wraps onOperation for every target in the list.
    val operationSink = DistinctOperationNames(onOperation)
    // A null receiver for any index aborts the whole call, and the remaining targets are not run.
    targets.forEachIndexed { index, (firmwareType, firmware) ->
        val receiver = receiverForStory(index)
            ?: return@analyzeEssentialAction Result.failure(Exception("Essential receiver not found"))

        // The first target is always flashed; later targets are skipped once they are no longer needed.
        if (index > 0 && !isStillNeeded(receiver, firmwareType)) return@forEachIndexed

        // "preparing" is emitted once for each target that is actually flashed, not for skipped
        // ones.
        operationSink.emit("preparing")
        // If the story for a target cannot be built, the whole call returns that failure
        // immediately.
        val story = runCatching {
            withContext(Dispatchers.IO) {
                updateFirmwareTargetStory(receiver, firmwareType, firmware)
            }
        }.getOrElse { error ->
            return@analyzeEssentialAction Result.failure(error)
        }

        // Each story's progress is only clamped here, not scaled or made monotonic, so the values
        // describe that target's story rather than the whole list. The first failing target ends
        // the call with its error.
        executeUpdateStory(
            receiver = receiver,
            story = story,
            onProgress = { progress -> onProgress(progress.coerceIn(0f, 1f)) },
            onOperation = operationSink::emit
        ).onFailure { error -> return@analyzeEssentialAction Result.failure(error) }
    }
    // This point is reached only when every target was flashed or skipped, so 1f marks completion
    // of the entire list.
    onProgress(1f)
    Result.success(Unit)
}

/**
 * Callers pass their own wrappers, which is how the single-receiver path adds monotonic clamping
 * while the target-list path does not.
 */
private suspend fun executeUpdateStory(
    receiver: EssentialReceiver,
    story: Story<EssentialReceiver, Unit>,
    onProgress: (Float) -> Unit,
    onOperation: (String) -> Unit
): Result<Unit> {
    // Only three StoryProgress kinds are used. ProgressUpdate goes to onProgress, and both
    // WillStartOperation and WillRetryOperation report the operation's key name, so a retry
    // announces the same name again. Every other event is ignored.
    val deferred = receiver.executeStory(story) { progress ->
        when (progress) {
            is StoryProgress.ProgressUpdate -> onProgress(progress.progress)
            is StoryProgress.WillStartOperation -> onOperation(progress.operation.key.name)
            is StoryProgress.WillRetryOperation -> onOperation(progress.operation.key.name)
            else -> Unit
        }
    }
    val result = deferred.await()
    // The awaited result is handed to recoverStoryGateSkip with a label and an empty block, and
    // its return value becomes this function's result.
    return recoverStoryGateSkip(result, "essential firmware update") { }
}

/**
 * Unlike getGeneralStatus, this variant has no defaults, so every caller must choose the timeout
 * and retry count.
 */
suspend fun EssentialReceiver.getNrfGeneralStatus(timeout: Long, retry: Int): Result<GeneralStatus> =
    executeEssentialStory<GeneralStatus>("getNrfGeneralStatus", DeviceActionTracking.NONE) {
        fetchNrfGeneralStatusOperation(timeout, retry)
    }

/**
 * The destination value is passed through unchanged to exitBootloaderOperation. The call runs with
 * full ALL tracking.
 */
suspend fun EssentialReceiver.exitBootloader(destination: Int): Result<Unit> =
    executeEssentialStory<Unit>("exitBootloader") { exitBootloaderOperation(destination) }
