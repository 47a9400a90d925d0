/*
 * Builds the calibration and device-state transitions that the settings reducer applies to its
 * state copies. A run goes through calibrationStarted, then withProgress for each frame, then
 * judged. A stray frame leaves a non-running state unchanged. Judging from any state other than
 * InProgress yields a Finished report with no remotes. For example, remotes {A: READY, B: not
 * ready} start with progress {A: WAITING}. B stays in remotes but has no progress entry.
 */
@file:JvmName("EssentialSettingsStateKt")

package com.veltanix.manager.features.essential_settings.redux

import com.veltanix.manager.features.essential_calibration.EssentialDeckCalibration
import com.veltanix.manager.features.essential_calibration.EssentialDeckProgress
import com.veltanix.manager.features.essential_settings.EssentialCalibrationAvailability
import com.veltanix.manager.features.essential_usb.EssentialReceiverState
import com.veltanix.manager.features.essential_usb.EssentialRemoteState
import com.veltanix.sdk.product.essential.DeckId

/**
 * Starts calibration: every deck whose remote is ready begins as waiting,
 * while all [remotes] are kept in the running state.
 */
fun calibrationStarted(remotes: Map<DeckId, EssentialCalibrationAvailability>): EssentialCalibrationState.InProgress =
    EssentialCalibrationState.InProgress(
        remotes = remotes,
        progress = remotes
            .filterValues { it == EssentialCalibrationAvailability.READY }
            .mapValues { EssentialDeckProgress.WAITING },
    )

/** Folds a progress frame into the running calibration, ignoring stray frames. */
fun EssentialCalibrationState.withProgress(progress: Map<DeckId, EssentialDeckProgress>) =
    if (this is EssentialCalibrationState.InProgress) copy(progress = progress) else this

/**
 * Settles the calibration into its report, keeping the remotes recorded when
 * the run started. Decks with a null result are left out.
 */
fun EssentialCalibrationState.judged(
    results: Map<DeckId, EssentialDeckCalibration?>,
    spunOutsideRun: Set<DeckId>,
): EssentialCalibrationState = EssentialCalibrationState.Finished(
    (this as? EssentialCalibrationState.InProgress)?.remotes.orEmpty(),
    results.mapNotNull { (deck, result) -> result?.let { deck to it } }.toMap(),
    spunOutsideRun,
)

/**
 * Overwrites all three device snapshots at once, null included, and leaves every other field as it
 * was.
 */
fun EssentialSettingsState.withDeviceState(
    receiver: EssentialReceiverState?,
    leftRemote: EssentialRemoteState?,
    rightRemote: EssentialRemoteState?,
) = copy(receiver = receiver, leftRemote = leftRemote, rightRemote = rightRemote)
