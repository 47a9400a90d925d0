/*
 * Flashes an Essential receiver and its remotes during onboarding, and later checks whether that
 * device is current. install reads the current receiver and remote states once and checks the
 * serial number. It then resolves update targets against the catalog's latest release and lets
 * essentialOnboardingStep choose between flashing, skipping and failing. A flash loads the bundle
 * and runs updateFirmwares inside the USB service's flash scope, forwarding progress.
 * isConfirmedUpToDate instead waits for a fully reporting receiver before resolving targets, so it
 * can be called while the receiver is still coming up.
 */
package com.veltanix.manager.features.phase_onboarding

import com.veltanix.logger.Logger
import com.veltanix.manager.features.essential_actions.updateFirmwares
import com.veltanix.manager.features.essential_update.EssentialFirmwareCatalog
import com.veltanix.manager.features.essential_update.redux.resolveEssentialUpdateTargets
import com.veltanix.manager.features.essential_update.redux.toUpdateSnapshot
import com.veltanix.manager.features.essential_usb.EssentialUsbService
import com.veltanix.manager.features.essential_usb.answersStatusByDescriptor
import com.veltanix.manager.features.essential_usb.isReadyForCommands
import com.veltanix.manager.features.essential_usb.statusFirmwareVersionOrNull
import com.veltanix.manager.features.phase_onboarding.OnboardingFamilyInstaller.InstallOutcome
import com.veltanix.manager.product.ProductFamily
import com.veltanix.manager.product.phaseessential.PhaseEssential
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/**
 * Essential's STM32 + nRF flash during onboarding.
 *
 * Install flashes the receiver directly through [EssentialUsbService.withFirmwareFlash]
 * with the same updateFirmwares call the Update wizard uses.
 */
class EssentialOnboardingInstaller(
    private val essentialUsbService: EssentialUsbService,
    private val firmwareCatalog: EssentialFirmwareCatalog
) : OnboardingFamilyInstaller {

    override val family: ProductFamily = PhaseEssential

    override suspend fun install(
        serialNumber: String,
        onProgress: (Float) -> Unit
    ): Result<InstallOutcome> {
        // Reads the current value rather than waiting, so install fails at once when no receiver
        // is connected.
        val connectedState = essentialUsbService.receiverState().value
            ?: return Result.failure(IllegalStateException("No Essential receiver connected"))
        // Flashing only proceeds for the receiver being onboarded; a different connected receiver
        // yields a failure, not a skip.
        if (connectedState.serialNumber != serialNumber) {
            return Result.failure(
                IllegalStateException(
                    "Selected Essential receiver (${connectedState.serialNumber}) does not match " +
                        "the onboarded device ($serialNumber)"
                )
            )
        }

        val release = firmwareCatalog.latestRelease()
        val state = connectedState.toUpdateSnapshot()
        val remoteLeft = essentialUsbService.remoteLeftState().value?.toUpdateSnapshot()
        val remoteRight = essentialUsbService.remoteRightState().value?.toUpdateSnapshot()
        val targets = resolveEssentialUpdateTargets(state, remoteLeft, remoteRight, release)
        when (
            essentialOnboardingStep(
                hasRelease = release != null,
                hasTarget = targets.any,
                receiverVersion = connectedState.statusFirmwareVersionOrNull,
                radioVersion = connectedState.nrfVersion,
                // A receiver in DFU is treated as not answering status.
                receiverAnswersStatus = !connectedState.isInDfu &&
                    connectedState.executor.answersStatusByDescriptor()
            )
        ) {
            EssentialOnboardingStep.NOTHING_TO_FLASH -> {
                Logger.info("Essential firmware is up to date, nothing to install.")
                return Result.success(InstallOutcome.FIRMWARE_ALREADY_UP_TO_DATE)
            }

            // Reaching here means at least one of the two versions is null. The message names the
            // firmware when the receiver version is missing, and the radio firmware otherwise.
            EssentialOnboardingStep.VERSION_UNKNOWN -> return Result.failure(
                IllegalStateException(
                    "The Essential receiver did not tell its " +
                        (if (connectedState.statusFirmwareVersionOrNull == null) "firmware" else "radio firmware") +
                        " version"
                )
            )

            EssentialOnboardingStep.FLASH -> Unit
        }

        // Only logged; the flash still proceeds with whatever targets were resolved now.
        if (targets.hasUndockedPairedRemote) {
            Logger.info(
                "Essential onboarding update without a remote off its slot; it updates once docked."
            )
        }

        // release is non-null here because a missing release always yields NOTHING_TO_FLASH.
        // Remotes are always included, while the receiver's STM32 image follows targets.receiver.
        val bundle = firmwareCatalog.loadBundle(
            release = requireNotNull(release),
            includeStm = targets.receiver,
            includeNrf = true
        )

        // A failed flash is returned as its failure; any success becomes FIRMWARE_UPDATED.
        return essentialUsbService.withFirmwareFlash {
            connectedState.executor.updateFirmwares(
                bundle.stm,
                bundle.nrf,
                { percent -> onProgress(percent) },
                { transition ->
                    Logger.info("Essential onboarding update operation transition: $transition")
                }
            )
        }.map { InstallOutcome.FIRMWARE_UPDATED }
    }

    /**
     * Confirms the saved Essential receiver, remotes included, has current firmware.
     *
     * Waits for a live receiver state with the given serial number that is ready for
     * commands, has its radio out of the bootloader and reports both its firmware and
     * radio versions. Without a catalog release, or with a docked remote that still
     * needs recovery, the device is not confirmed.
     */
    override suspend fun isConfirmedUpToDate(serialNumber: String): Boolean {
        // Suspends until a matching receiver reports both versions, so the target check below
        // never runs on an incomplete state.
        val state = essentialUsbService.receiverState()
            .filterNotNull()
            .first {
                it.serialNumber == serialNumber &&
                    it.isReadyForCommands() &&
                    !it.isNrfInBootloader &&
                    it.statusFirmwareVersionOrNull != null &&
                    it.nrfVersion != null
            }
        // Without a release there is nothing to compare against, so the device is reported as not
        // confirmed rather than current.
        val release = firmwareCatalog.latestRelease() ?: return false
        val remoteLeftState = essentialUsbService.remoteLeftState().value
        val remoteRightState = essentialUsbService.remoteRightState().value
        // A docked remote without a readable version, or one in its bootloader,
        // still needs an update.
        if (listOfNotNull(remoteLeftState, remoteRightState).any {
                // Undocked remotes are skipped here, so a remote off its slot with no readable
                // version does not block confirmation.
                it.isDocked && (it.version == null || it.isInBootloader)
            }
        ) {
            return false
        }
        val targets = resolveEssentialUpdateTargets(
            state.toUpdateSnapshot(),
            remoteLeftState?.toUpdateSnapshot(),
            remoteRightState?.toUpdateSnapshot(),
            release
        )
        // Confirmed only when target resolution finds nothing left to update.
        return !targets.any
    }
}

/**
 * What to do for an in-scope Essential receiver during onboarding.
 */
internal fun essentialOnboardingStep(
    hasRelease: Boolean,
    hasTarget: Boolean,
    receiverVersion: String?,
    radioVersion: String?,
    receiverAnswersStatus: Boolean
): EssentialOnboardingStep = when {
    // No release in the catalog means there is nothing to flash.
    !hasRelease -> EssentialOnboardingStep.NOTHING_TO_FLASH

    // Targets take priority over the version checks below: a receiver with a missing version but a
    // resolved target still flashes.
    hasTarget -> EssentialOnboardingStep.FLASH

    // With no target and a receiver that does not answer status, missing versions are not held
    // against it, and onboarding skips rather than fails.
    !receiverAnswersStatus -> EssentialOnboardingStep.NOTHING_TO_FLASH

    // Example: release present, no target, status answered, receiver version set but radio version
    // null falls through to VERSION_UNKNOWN.
    receiverVersion != null && radioVersion != null ->
        EssentialOnboardingStep.NOTHING_TO_FLASH

    else -> EssentialOnboardingStep.VERSION_UNKNOWN
}
