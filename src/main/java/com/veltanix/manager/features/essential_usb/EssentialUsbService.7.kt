/*
 * Builds EssentialRemoteState snapshots for Essential remotes seen through a USB receiver, either
 * a remote connected directly or one paired to a deck. Each builder merges fresh reads with the
 * previous state, so any field a read did not supply keeps its last known value. Remote settings
 * reads go through a per-receiver cache with a ten-second refresh window, and each successful read
 * is passed to settleRemoteLedColors together with the marker from the LED overlay. Both builders
 * wrap the state in a RemoteStateCandidate whose hasConnectedUsbIdentity flag separates connected
 * remotes from paired ones.
 */
package com.veltanix.manager.features.essential_usb

import androidx.compose.ui.graphics.Color
import com.veltanix.manager.features.analytics.RadioLink
import com.veltanix.manager.features.essential_actions.getRemoteSettings
import com.veltanix.sdk.product.essential.DeckId
import com.veltanix.sdk.product.essential.EssentialReceiver
import com.veltanix.sdk.product.essential.parsers.BatteryState
import com.veltanix.sdk.product.essential.parsers.RemoteInfoDescriptor
import com.veltanix.sdk.product.essential.parsers.RemoteRadioData
import com.veltanix.sdk.product.essential.parsers.RemoteSettings

internal class EssentialUsbService {
    /**
     * The receiver the cached settings came from. It is compared by identity (===), so a different
     * receiver object always forces a fresh read.
     */
    private var cachedRemoteSettingsReceiver: EssentialReceiver? = null
    private var cachedRemoteSettings: Pair<RemoteSettings, RemoteSettings>? = null
    /**
     * Epoch milliseconds after which the cache is stale. Starting at zero means the first call
     * always reads.
     */
    private var nextRemoteSettingsRefreshAtMs = 0L

    /**
     * readStarted is called on this overlay before every settings read, and its returned marker
     * goes to settleRemoteLedColors when that read succeeds.
     */
    private val remoteLedOverlay = EssentialLedColorOverlay<EssentialReceiver, DeckId, List<Color>>(
        gracePeriodMs = REMOTE_SETTINGS_GRACE_PERIOD_MS,
    )

    // Reuses the last settings read from the same receiver until the refresh time passes;
    // when a read fails, the last settings of that receiver are returned instead.
    private suspend fun EssentialReceiver.getCachedRemoteSettings(): Pair<RemoteSettings, RemoteSettings>? {
        // now is taken before the read, so the window counts from the read's start. A read begun
        // at 1000 ms keeps the cache until 11000 ms, however long it took.
        val now = System.currentTimeMillis()
        if (
            cachedRemoteSettingsReceiver === this &&
            cachedRemoteSettings != null &&
            now < nextRemoteSettingsRefreshAtMs
        ) {
            return cachedRemoteSettings
        }

        val readStart = remoteLedOverlay.readStarted()
        val result = this.getRemoteSettings()
        result.onSuccess { settings ->
            cachedRemoteSettingsReceiver = this
            cachedRemoteSettings = settings
            nextRemoteSettingsRefreshAtMs = now + 10_000L
            settleRemoteLedColors(settings, readStart)
            logProbeRecovery("Essential remote settings read")
        }.onFailure { error ->
            logProbeFailure("Essential remote settings read", error)
        }

        return if (result.isSuccess) {
            result.getOrNull()
        } else if (cachedRemoteSettingsReceiver === this) {
            cachedRemoteSettings
        } else {
            null
        }
    }

    private fun createConnectedRemoteState(
        connectedRemoteSlot: ConnectedRemoteSlot,
        unpairedDeckId: DeckId,
        remoteInfos: Map<DeckId, RemoteInfoDescriptor?>,
        remoteSettings: Pair<RemoteSettings, RemoteSettings>?,
        oldState: (DeckId) -> EssentialRemoteState?,
    ): RemoteStateCandidate? {
        val remoteInfo = connectedRemoteSlot.remoteInfo
        // A remote with no serial number yields no candidate at all.
        val serialNumber = serialNumber(remoteInfo) ?: return null
        val pairedDeckId = deckIdForSerial(remoteInfos, serialNumber)
        // If the serial matches a deck in remoteInfos, that deck is used and the remote counts as
        // paired. Otherwise it is placed under the caller's unpairedDeckId.
        val deckId = pairedDeckId ?: unpairedDeckId
        val pairedInfo = remoteInfos[deckId]
        val previous = oldState(deckId)
        // The battery state from the remote info wins unless it is UNKNOWN, in which case the
        // slot's own state is used.
        val detailedBatteryState = remoteInfo?.battery?.state
            ?.takeIf { it != BatteryState.UNKNOWN }
            ?: connectedRemoteSlot.batteryState
        val inBootloader = isInBootloader(connectedRemoteSlot.remoteInfo)
        val batteryLevelPercent = connectedRemoteSlot.remoteInfo.validBatteryLevel()
            ?: connectedRemoteSlot.batteryLevel
        // The version comes from this read first, then the previous state, then the paired record.
        val version = knownDescription(remoteInfo?.nrfSoftVersion)
            ?: previous?.version
            ?: knownDescription(pairedInfo?.nrfSoftVersion)
        val position = connectedRemoteSlot.position
        val candidate = RemoteStateCandidate(
            state = EssentialRemoteState(
                serialNumber = serialNumber,
                version = version,
                deckId = deckId,
                position = position,
                batteryLevel = batteryLevelPercent ?: previous?.batteryLevel,
                isCharging = when (detailedBatteryState) {
                    // CHARGING gives true, and CHARGED or IN_USE give false. Any other value,
                    // including UNKNOWN from both sources, keeps the previous flag, which defaults
                    // to false.
                    BatteryState.CHARGING -> true
                    BatteryState.CHARGED,
                    BatteryState.IN_USE,
                        -> false
                    else -> previous?.isCharging ?: false
                },
                isConnectedToReceiver = true,
                isAirPairingMode = false,
                isDetectedByReceiver = true,
                isPairedToCurrentReceiver = pairedDeckId != null,
                qos = remoteInfo?.perf ?: previous?.qos ?: 0,
                ledColors = remoteSettings?.settingsFor(deckId)
                    ?.colors
                    ?.map { it.toComposeColor() }
                    ?: previous?.ledColors
                    ?: emptyList(),
                inBootloader = inBootloader,
            ),
            hasConnectedUsbIdentity = true,
        )

        return candidate
    }

    private fun createPairedRemoteState(
        deckId: DeckId,
        pairedInfo: RemoteInfoDescriptor?,
        radioData: RemoteRadioData?,
        remoteSettings: RemoteSettings?,
        isCalibratingRead: Boolean?,
        oldState: EssentialRemoteState?,
    ): RemoteStateCandidate? {
        val serialNumber = serialNumber(pairedInfo) ?: return null
        val batteryLevelPercent = pairedInfo.validBatteryLevel()
        // The calibration value falls back from this read to the old state and then to false. A
        // calibrating remote counts as detected and in air-pairing mode even when the radio data
        // reports it not found.
        val isCalibrating = isCalibratingRead ?: oldState?.isCalibrating ?: false
        val isDetected = isCalibrating ||
            (radioData?.found ?: oldState?.isDetectedByReceiver ?: false)
        val inBootloader = isInBootloader(pairedInfo)

        // Unlike the connected case, serial number and version prefer the old state over the fresh
        // read, and position is the deck's default. qos falls back from radio performance to
        // pairedInfo.perf, then the old qos, then 0.
        return RemoteStateCandidate(
            state = EssentialRemoteState(
                serialNumber = oldState?.serialNumber ?: serialNumber,
                version = oldState?.version ?: knownDescription(pairedInfo?.nrfSoftVersion),
                deckId = deckId,
                position = deckId.defaultPosition(),
                batteryLevel = batteryLevelPercent ?: oldState?.batteryLevel,
                isCharging = false,
                isConnectedToReceiver = false,
                isAirPairingMode = isCalibrating,
                isDetectedByReceiver = isDetected,
                isPairedToCurrentReceiver = true,
                qos = radioData?.performance ?: pairedInfo?.perf ?: oldState?.qos ?: 0,
                ledColors = remoteSettings
                    ?.colors
                    ?.map { it.toComposeColor() }
                    ?: oldState?.ledColors
                    ?: emptyList(),
                inBootloader = inBootloader,
                radioLink = pairedInfo?.let { info ->
                    RadioLink(
                        signalDb = info.nodeRssi,
                        qos = info.perf,
                    )
                },
            ),
            hasConnectedUsbIdentity = false,
        )
    }
}
