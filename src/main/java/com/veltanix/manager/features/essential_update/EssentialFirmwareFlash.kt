/*
 * Flashes firmware onto an Essential receiver and its docked remotes through the USB service, with
 * both entry points running their work inside withFirmwareFlash. The target path gives the updater
 * an executor for each step: the caller's for step 0, and for later steps one found by polling the
 * receiver state until it answers as a running application. Fresh remote slot reads decide which
 * remotes still need a release, either one target at a time or for both decks in parallel.
 */
package com.veltanix.manager.features.essential_update

import com.veltanix.logger.Logger
import com.veltanix.manager.features.essential_actions.getConnectedRemoteInfo
import com.veltanix.manager.features.essential_actions.getGeneralStatus
import com.veltanix.manager.features.essential_actions.updateFirmwareTargets
import com.veltanix.manager.features.essential_actions.updateFirmwares
import com.veltanix.manager.features.essential_update.redux.EssentialUpdateDevice
import com.veltanix.manager.features.essential_update.redux.holdsRemote
import com.veltanix.manager.features.essential_update.redux.remotesNeedingRelease
import com.veltanix.manager.features.essential_update.redux.slotReadNeedsUpdate
import com.veltanix.manager.features.essential_usb.EssentialReceiverState
import com.veltanix.manager.features.essential_usb.EssentialUsbService
import com.veltanix.sdk.product.essential.DeckId
import com.veltanix.sdk.product.essential.EssentialReceiver
import com.veltanix.sdk.product.essential.dfu.EssentialUpdateTarget
import com.veltanix.sdk.product.essential.parsers.RemoteInfoDescriptor
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Slot reads retry every half second for up to five seconds, so an empty or unreadable slot costs
 * the full five seconds before its last read is returned.
 */
private val REMOTE_SLOT_SETTLE_TIMEOUT = 5.seconds
private val REMOTE_SLOT_POLL_DELAY = 500.milliseconds
/**
 * The receiver application is polled every half second for up to thirty seconds, so there are at
 * most about sixty state checks, and fewer when each status probe takes time.
 */
private val RECEIVER_APPLICATION_TIMEOUT = 30.seconds
private val RECEIVER_APPLICATION_POLL_DELAY = 500.milliseconds

internal suspend fun EssentialUsbService.flashFirmwareBundle(
    bundle: EssentialFirmwareBundle,
    onProgress: (Float) -> Unit,
    onOperation: (String) -> Unit,
): Result<Unit> {
    // The executor is read from the current receiver state only once, when the call starts, and
    // the stm and nrf images go together in a single updateFirmwares call.
    val device = receiverState().value?.executor
    if (device == null) {
        Logger.warn("Failed to start Essential update: receiver executor is null")
        return Result.failure(IllegalStateException("Essential receiver not found"))
    }
    return withFirmwareFlash {
        Logger.info("Starting updateFirmwares sequence...")
        device.updateFirmwares(
            bundle.stm,
            bundle.nrf,
            onProgress,
            onOperation,
            false,
        )
    }
}

internal suspend fun EssentialUsbService.flashFirmwareTargets(
    targets: List<Pair<EssentialUpdateTarget, ByteArray>>,
    onProgress: (Float) -> Unit,
    onOperation: (String) -> Unit,
    isStillNeeded: suspend (EssentialReceiver, EssentialUpdateTarget) -> Boolean,
    receiverExecutor: EssentialReceiver? = receiverState().value?.executor,
): Result<Unit> {
    if (receiverExecutor == null) {
        Logger.warn("Failed to start Essential target update: receiver executor is null")
    }
    return withFirmwareFlash {
        Logger.info("Starting updateFirmwareTargets sequence: ${targets.joinToString { it.first.label }}")
        updateFirmwareTargets(
            targets,
            // Step 0 uses the given executor; any later step waits for the receiver application again.
            { step: Int ->
                if (step == 0) {
                    receiverExecutor
                } else {
                    // Each later step looks up the executor again from the receiver state instead
                    // of reusing the first one, and gets null if nothing answers within thirty
                    // seconds.
                    awaitReceiverApplication()
                }
            },
            onProgress,
            onOperation,
            isStillNeeded,
        )
    }
}

/**
 * Reads the remote slot of [target] fresh and tells whether it still needs [release].
 * Targets that are not remotes are always kept, and so is a remote whose slot can't be read.
 */
internal suspend fun EssentialReceiver.remoteStillNeedsUpdate(
    target: EssentialUpdateTarget,
    release: EssentialFirmwareVersion,
): Boolean {
    val deck = when (target) {
        EssentialUpdateTarget.REMOTE_A -> DeckId.A
        EssentialUpdateTarget.REMOTE_B -> DeckId.B
        else -> return true
    }
    // The return inside getOrElse leaves remoteStillNeedsUpdate itself. Because readRemoteSlot
    // retries until a remote shows up, an empty slot is judged only after the full settle timeout.
    val info = readRemoteSlot(deck).getOrElse { error ->
        Logger.warn("Essential update could not read slot ${deck.name} (${error.message}), keeping ${target.label}")
        return true
    }
    val needed = slotReadNeedsUpdate(info, release)
    if (!needed) {
        // The logged reason follows holdsRemote: a slot holding a remote names its nrf version,
        // and any other slot is reported as empty.
        val reason = if (info.holdsRemote) "runs ${info.nrfSoftVersion?.description()}" else "has an empty slot"
        Logger.info("Essential update skips ${target.label}: it $reason")
    }
    return needed
}

/**
 * Reads both docked slots fresh, in parallel, and returns the remotes that still need [release].
 * A failed read is logged and passed on as it is.
 */
internal suspend fun EssentialReceiver.dockedRemotesNeedingRelease(
    release: EssentialFirmwareVersion,
): List<EssentialUpdateDevice> = coroutineScope {
    // Both decks are read at the same time, so two empty slots take about five seconds in total
    // rather than ten. Mapping and awaiting keep the list order, so reads[0] is deck A and
    // reads[1] is deck B.
    val reads = listOf(DeckId.A, DeckId.B).map { slot ->
        async {
            readRemoteSlot(slot).onFailure { error ->
                Logger.warn("Essential slot ${slot.name} could not be read (${error.message}), leaving its remote")
            }
        }
    }.map { it.await() }
    remotesNeedingRelease(
        reads[0],
        reads[1],
        release,
    )
}

/**
 * Reads a slot fresh, retrying while the read fails or shows no remote, until
 * [REMOTE_SLOT_SETTLE_TIMEOUT] has passed. Returns the last read.
 */
private suspend fun EssentialReceiver.readRemoteSlot(slot: DeckId): Result<RemoteInfoDescriptor> {
    val deadline = TimeSource.Monotonic.markNow() + REMOTE_SLOT_SETTLE_TIMEOUT
    var result = getConnectedRemoteInfo(slot)
    // A failed read and a read without a remote both count as unsettled. The deadline is checked
    // only between reads, so a slow read can carry the loop past five seconds.
    while ((result.getOrNull()?.holdsRemote != true) && !deadline.hasPassedNow()) {
        delay(REMOTE_SLOT_POLL_DELAY)
        result = getConnectedRemoteInfo(slot)
    }
    return result
}

/**
 * Polls until the receiver executor exists, is mounted, and answers as a running
 * application, for at most [RECEIVER_APPLICATION_TIMEOUT].
 * Null means the receiver never answered as an application in that time.
 */
private suspend fun EssentialUsbService.awaitReceiverApplication(): EssentialReceiver? {
    val executor = withTimeoutOrNull(RECEIVER_APPLICATION_TIMEOUT) {
        // The state is read again on every poll, so a state replaced during the wait is picked up.
        // At thirty seconds withTimeoutOrNull cancels the loop, even in the middle of a probe, and
        // yields null.
        var receiver = receiverState().value?.runningExecutorOrNull()
        while (receiver == null) {
            delay(RECEIVER_APPLICATION_POLL_DELAY)
            receiver = receiverState().value?.runningExecutorOrNull()
        }
        receiver
    }
    if (executor == null) {
        Logger.warn("Essential receiver application did not answer within $RECEIVER_APPLICATION_TIMEOUT")
    }
    return executor
}

/**
 * Returns the state's executor only once it is connected, mounted and answers the
 * app-kind probe with app kind 2 (null otherwise).
 */
private suspend fun EssentialReceiverState.runningExecutorOrNull(): EssentialReceiver? {
    // Connection and mount are checked first, so a status probe is sent only to a connected,
    // mounted receiver.
    if (!isConnected || executor.mountedDevice().value == null) return null
    // A failed probe becomes null here and reads as not yet running, so the caller polls again.
    val status = executor.getGeneralStatus(1_000L, 0).getOrNull()
    return if (status?.appKind == 2) executor else null
}
