package com.veltanix.manager.features.essential_usb

import androidx.compose.ui.graphics.Color
import com.veltanix.logger.Logger
import com.veltanix.manager.features.phase_selection.PhaseSelectionService
import com.veltanix.manager.product.phaseessential.PhaseEssential
import com.veltanix.sdk.product.essential.EssentialReceiver
import com.veltanix.sdk.product.essential.parsers.GeneralStatus
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet

/**
 * Service des receivers Essential USB.
 *
 * Maintient l'état du receiver dans [receiverState].
 */
class EssentialUsbService internal constructor(
    private val autoMountService: AutoMountService,
    private val phaseSelectionService: PhaseSelectionService,
) {
    /**
     * Tracks radio status reads: readStarted gives the time a read began, and onShown is told once
     * a running status from that read has been published for a receiver.
     */
    private val radioStatus = RadioStatusReads<EssentialReceiver>(managerScope)

    /**
     * Starts from the currently selected entry, with hasUsbReadError false because no USB read has
     * been tried yet; null when that entry gives no receiver or no serial.
     */
    private val receiverState =
        MutableStateFlow<EssentialReceiverState?>(
            fallbackReceiverState(phaseSelectionService.selectedEntry.value),
        )

    /**
     * Suivi des échecs courants des steps de probe USB, pour ne pas répéter le même log à
     * chaque échec ; au recovery on logge une trace.
     */
    private val probeFailureLogs = mutableMapOf<String, ProbeFailureLog>()
    /**
     * Steps whose last outcome was a failure; logProbeRecovery uses it to log a recovery only once
     * after a failure.
     */
    private val probeFailedSteps = mutableSetOf<String>()
    /**
     * Guards both probeFailureLogs and probeFailedSteps so that the check and the update happen as
     * one step; the Logger calls happen outside the lock.
     */
    private val probeLogLock = Any()

    /**
     * Attend que le périphérique MWM rapporte un bootstrap "application running".
     * @param timeout - Le time out max du bloc
     * @returns La donnée de status si status running ; si timeout dépassé, retourne le dernier status
     */
    suspend fun awaitRunningMcuStatus(
        receiver: EssentialReceiver,
        timeout: Duration,
    ): EssentialReceiverMcuStatus {
        // Uses a monotonic clock so that wall-clock changes cannot stretch or cut the wait. At
        // least one read always happens, then one every second until running is confirmed or the
        // deadline passes; a 3 s timeout gives about four reads.
        val deadline = TimeSource.Monotonic.markNow() + timeout
        // Holds the start time of the read that produced the returned status, not of the first
        // attempt, so onShown gets the timing of the status it actually shows.
        var attemptedAtMs = radioStatus.readStarted()
        var status = readMcuStatus(receiver, readsRadio = true)

        while (!status.isConfirmedRunning && deadline.hasNotPassedNow()) {
            delay(MCU_STATUS_RETRY_INTERVAL)
            attemptedAtMs = radioStatus.readStarted()
            status = readMcuStatus(receiver, readsRadio = true)
        }

        val mcu = status.stm
        // The published state changes only when the MCU status exists and its appKind equals 2;
        // otherwise the status is returned without touching receiverState.
        if (mcu != null && mcu.appKind == 2) {
            // No-op if the user selected a different receiver while we polled; guarded by executor
            // identity.
            val version = versionFrom(receiver, mcu)
            // updateAndGet returns the state actually stored, so the check below tells whether
            // this receiver's state was updated or another receiver's state was kept.
            val updated =
                receiverState.updateAndGet {
                    it?.takeIf { state -> state.executor == receiver }
                        ?.withRunningStatus(status, mcu, version) ?: it
                }
            if (updated?.executor == receiver) {
                radioStatus.onShown(receiver, attemptedAtMs, status.nrfApplicationVersion)
            }
        }

        return status
    }

    /**
     * Prefers the known description of the MCU soft version and falls back to the short version
     * from the USB device infos.
     */
    private fun versionFrom(
        receiver: EssentialReceiver,
        mcu: GeneralStatus?,
    ): String =
        knownDescription(mcu?.softVersion)
            ?: receiver.infos().version.versionFromDeviceShort()

    /**
     * Logge l'échec d'un step de probe s'il n'a pas encore été loggé, si la
     * signature de l'erreur a changé, ou si le dernier log date d'au moins
     * 30 s. Sinon on n'écrit rien.
     */
    private fun logProbeFailure(
        step: String,
        error: Throwable,
    ) {
        // Example: step "open" fails with "timeout" at 0 s and logs; the same failure at 10 s is
        // silent, at 30 s it logs again, and a different message logs at once.
        val now = System.currentTimeMillis()
        val signature = error.message ?: error.javaClass.name
        val shouldLog =
            synchronized(probeLogLock) {
                probeFailedSteps.add(step)
                val previous = probeFailureLogs[step]
                val hasChanged =
                    previous == null ||
                        previous.signature != signature ||
                        now - previous.loggedAtMs >= PROBE_FAILURE_RECALL_INTERVAL_MS
                if (hasChanged) probeFailureLogs[step] = ProbeFailureLog(signature, now)
                hasChanged
            }
        // Writes at most one warning per call; when shouldLog is false the failure is still
        // recorded in probeFailedSteps.
        if (shouldLog) Logger.warn("$step failed: $signature")
    }

    /**
     * Appelé sur succès d'un step. Purge son état, puis logge une trace
     * `recovered after previous failure` uniquement si le step était en
     * état d'échec.
     */
    private fun logProbeRecovery(step: String) {
        // The result comes from removing the step from probeFailedSteps. Clearing probeFailureLogs
        // as well makes the next failure of this step log at once.
        val wasFailing =
            synchronized(probeLogLock) {
                probeFailureLogs.remove(step)
                probeFailedSteps.remove(step)
            }
        if (wasFailing) Logger.info("$step recovered after previous failure")
    }

    /**
     * Publie l'état de repli de [receiver], sauf si [silence] retient la
     * lecture du receiver.
     */
    private fun publishReceiverFailure(
        receiver: EssentialReceiver,
        silence: EssentialReceiverSilence,
    ) {
        // When silence holds the read, nothing is published and the last state stays as it is.
        if (!silence.holdsReceiverRead(false, System.currentTimeMillis())) {
            publishFallbackReceiverState(receiver)
        }
    }

    private fun publishFallbackReceiverState(
        receiver: EssentialReceiver,
        hasUsbReadError: Boolean = true,
    ) {
        // The new state is built from the current one inside update, so its fields carry over only
        // when it belongs to this receiver.
        receiverState.update { fallbackReceiverState(receiver, it, hasUsbReadError) }
    }

    /**
     * Fallback state published for [receiver]. Every source (the last
     * published state, the selected entry, live infos) is only used when it
     * belongs to that same receiver.
     */
    private fun fallbackReceiverState(
        receiver: EssentialReceiver?,
        current: EssentialReceiverState?,
        hasUsbReadError: Boolean = true,
    ): EssentialReceiverState? {
        // No receiver means no state: a null receiverState clears the receiver.
        if (receiver == null) return null

        val stateFromReceiver = current?.takeIf { it.executor == receiver }
        val entryFromReceiver =
            phaseSelectionService.selectedEntry.value
                ?.takeIf { it.underlyingProduct == receiver }

        val infos = runCatching { receiver.infos() }.getOrNull()

        // Order: valid MWM serial from live infos, last state's serial, valid serial of the
        // selected entry, then the raw serials. With none, the whole state is null.
        val serial =
            infos?.serialNumber?.asValidEssentialMwmSerial()
                ?: stateFromReceiver?.serialNumber
                ?: entryFromReceiver?.serialNumber?.asValidEssentialMwmSerial()
                ?: infos?.serialNumber
                ?: entryFromReceiver?.serialNumber
                ?: return null

        val name =
            stateFromReceiver?.name
                ?: entryFromReceiver?.deviceName
                ?: infos?.name
                ?: PhaseEssential.displayName

        // A version already in this receiver's state wins over the short version read from the USB
        // descriptor.
        val version =
            stateFromReceiver?.version
                ?: infos?.version?.versionFromDeviceShort()

        // True when the version cannot have come from an earlier state; otherwise the earlier flag
        // is kept.
        val isVersionFromUsbDescriptor =
            stateFromReceiver == null ||
                stateFromReceiver.version == null ||
                stateFromReceiver.isVersionFromUsbDescriptor

        val isDeviceMounted = receiver.mountedDevice().value != null

        // Live DFU read; if it fails, the last state of this same receiver is used.
        val isDfu = runCatching { receiver.isDfu() }.getOrElse { stateFromReceiver?.isInDfu ?: false }
        // Taken only from the earlier state, never read here; when true it also forces isInDfu to
        // true.
        val isNrfInBootloader = stateFromReceiver?.isNrfInBootloader ?: false
        return EssentialReceiverState(
            serialNumber = serial,
            name = name,
            version = version,
            isVersionFromUsbDescriptor = isVersionFromUsbDescriptor,
            isDeviceMounted = isDeviceMounted,
            isInDfu = isDfu || isNrfInBootloader,
            isNrfInBootloader = isNrfInBootloader,
            nrfVersion = stateFromReceiver?.nrfVersion,
            executor = receiver,
            backLedColor = stateFromReceiver?.backLedColor ?: Color.Transparent,
            hasUsbReadError = hasUsbReadError,
        )
    }

    /**
     * Builds the state from the selected entry alone, with no earlier state to reuse.
     */
    @Suppress("DEPRECATION")
    private fun fallbackReceiverState(entry: PhaseSelectionService.Entry?): EssentialReceiverState? =
        fallbackReceiverState(
            receiver = entry?.toEssentialReceiverOrNull(),
            current = null,
            hasUsbReadError = false,
        )

    /**
     * Last logged error signature of a step and when it was logged, used to throttle repeat
     * warnings.
     */
    private data class ProbeFailureLog(
        val signature: String,
        val loggedAtMs: Long,
    )

    companion object {
        // Minimum gap before the same failure of a step is logged again.
        private const val PROBE_FAILURE_RECALL_INTERVAL_MS = 30_000L
        private val MCU_STATUS_RETRY_INTERVAL = 1.seconds
    }
}
