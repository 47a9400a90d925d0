/*
 * Builds an EssentialReceiverState for one USB receiver from its info, its MCU status probes, its
 * name and its USB LED colour. readReceiverState drives the reads in a fixed order and calls
 * readMcuStatus first, which probes the STM and optionally the NRF. Each probe logs either a
 * recovery or a failure, and a failed probe leaves a null field rather than ending the read. The
 * LED colour is recorded in readUsbLedColor, and withUsbLedOverlay then layers the overlay colour
 * over it.
 */
package com.veltanix.manager.features.essential_usb

import androidx.compose.ui.graphics.Color
import com.veltanix.logger.Logger
import com.veltanix.manager.features.essential_actions.getEssentialDeviceName
import com.veltanix.manager.features.essential_actions.getGeneralStatus
import com.veltanix.manager.features.essential_actions.getNrfGeneralStatus
import com.veltanix.manager.features.essential_actions.getUsbInfo
import com.veltanix.manager.product.phaseessential.PhaseEssential
import com.veltanix.sdk.product.essential.EssentialReceiver
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Timeout shared by the STM and NRF general status reads.
 */
private const val STATUS_READ_TIMEOUT = 1000L

class EssentialUsbService(
    private val radioStatus: RadioStatusReads<EssentialReceiver>,
) {
    /**
     * Its previous value supplies the fallback NRF version when the current read yields none.
     */
    internal val receiverState = MutableStateFlow(EssentialReceiverState())
    /**
     * readStarted and readCompleted bracket each USB info read, and colors gives a colour that
     * takes priority for a receiver.
     */
    private val usbLedOverlay: EssentialLedColorOverlay<EssentialReceiver, Unit, Color>
    /**
     * Pairs the colour with the receiver it came from. Volatile makes a write from one thread
     * visible to withUsbLedOverlay on another.
     */
    @Volatile private var readUsbLedColor: Pair<EssentialReceiver, Color>? = null

    /**
     * Returns null only for a null receiver. Passing false for readsRadio skips the NRF status
     * probe.
     */
    private suspend fun readReceiverState(receiver: EssentialReceiver?, readsRadio: Boolean = true): ReceiverRead? {
        if (receiver == null) {
            return null
        }

        val infos = receiver.infos()
        // Taken before any probe and returned in ReceiverRead with the state.
        val radioStatusGeneration = radioStatus.readStarted()
        val mcuStatus = readMcuStatus(receiver, readsRadio)
        val stm = mcuStatus.stm

        val nameRead = getEssentialDeviceName(receiver)
        if (nameRead.isSuccess) logProbeRecovery("Essential name read")
        nameRead.exceptionOrNull()?.let { logProbeFailure("Essential name read", it) }
        val deviceName = nameRead.getOrNull()

        val usbLedColorGeneration = usbLedOverlay.readStarted()
        val info = getUsbInfo(receiver)
        if (info.isSuccess) {
            // Completed only on success, so a failed info read never marks this generation
            // complete.
            usbLedOverlay.readCompleted(receiver, usbLedColorGeneration)
            logProbeRecovery("Essential USB info read")
        }
        info.exceptionOrNull()?.let { logProbeFailure("Essential USB info read", it) }
        val led = info.getOrNull()
        val readColor = led?.ledColor.toComposeColor()
        // Written even when the info read failed, using whatever toComposeColor gives for a null
        // colour.
        readUsbLedColor = receiver to readColor
        // Falls back in order, for example: if the info serial is invalid and stm is null, the raw
        // info serial is used.
        val serialNumber = infos.serialNumber.asValidEssentialMwmSerial()
            ?: stm?.mwmSerial.asValidEssentialMwmSerial()
            ?: infos.serialNumber
        val name = deviceName ?: infos.name ?: PhaseEssential.displayName
        val state = EssentialReceiverState(
            serialNumber = serialNumber,
            name = name,
            version = receiver.versionFrom(stm),
            isUnsupported = knownDescription(stm?.softVersion) == null,
            isMounted = receiver.mountedDevice().value != null,
            isInBootloader = mcuStatus.isInBootloader,
            isNrfInBootloader = mcuStatus.isNrfInBootloader,
            nrfVersion = mcuStatus.nrfVersionOr(radioVersionOf(receiverState.value, receiver)),
            backLedColor = readColor,
            isUnreachable = mcuStatus.isUnreachable,
            executor = receiver
        ).withUsbLedOverlay()
        return ReceiverRead(
            state,
            radioStatusGeneration,
            mcuStatus.nrfApplicationVersion,
        )
    }

    // Prefers the overlay colour, then the colour last read from this same receiver, then the state's own colour.
    private fun EssentialReceiverState.withUsbLedOverlay(): EssentialReceiverState {
        // Used only when stored for this exact receiver instance, compared by identity.
        val readColor = readUsbLedColor
            ?.takeIf { (readReceiver, _) -> readReceiver === executor }
            ?.second
        return copy(backLedColor = usbLedOverlay.colors(executor, Unit) ?: readColor ?: backLedColor)
    }

    private suspend fun readMcuStatus(receiver: EssentialReceiver, readsRadio: Boolean): EssentialReceiverMcuStatus {
        val dfu = receiver.isDfu
        // A receiver in DFU gets no STM probe, so stm stays null.
        val stm = if (dfu) null else {
            val status = getGeneralStatus(receiver, STATUS_READ_TIMEOUT, 0)
            if (status.isSuccess) logProbeRecovery("Essential STM status probe")
            status.exceptionOrNull()?.let { logProbeFailure("Essential STM status probe", it) }
            status.getOrNull()
        }
        val mcuStatus = EssentialReceiverMcuStatus(
            isInBootloader = dfu,
            isNrfInBootloader = hasBootloaderVersionFlag(receiver.infos().version),
            stm = stm,
            nrfGeneralStatus = null,
        )
        // Skipped when the caller opts out or canReadNrf is false. nrfGeneralStatus then stays
        // null.
        if (!readsRadio || !mcuStatus.canReadNrf) {
            return mcuStatus
        }

        Logger.info("Essential radio status read")
        val nrfStatus = getNrfGeneralStatus(receiver, STATUS_READ_TIMEOUT, 0)
        if (nrfStatus.isSuccess) logProbeRecovery("Essential NRF status probe")
        nrfStatus.exceptionOrNull()?.let { logProbeFailure("Essential NRF status probe", it) }

        return mcuStatus.copy(nrfGeneralStatus = nrfStatus.getOrNull())
    }

}
