/*
 * Decides whether calibration may start and summarises remote states for a run. Every check builds
 * on calibrationAvailability, which reduces one remote to a single state. The deck snapshot and
 * the set of decks spun outside the run then feed the settling check and its analytics entry.
 */
package com.veltanix.manager.features.essential_settings

import com.veltanix.manager.features.essential_usb.EssentialRemoteState
import com.veltanix.manager.product.phaseessential.resources.PhaseEssentialRes
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_remote_docked_tooltip
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_remote_not_detected_tooltip
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_remote_settling_tooltip
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_start_disabled_tooltip
import com.veltanix.sdk.product.essential.DeckId
import org.jetbrains.compose.resources.StringResource

/** The reason calibration can't start, or null when it can. */
internal fun essentialCalibrationBlocker(
    isReceiverConnected: Boolean,
    remotes: List<EssentialRemoteState?>,
    isJudgedPerDeck: Boolean,
): StringResource? {
    // Null slots are dropped here, so an empty or all-null list falls through to the not-detected
    // tooltip.
    val availabilities = remotes.mapNotNull { it?.calibrationAvailability() }
    val isSettling = EssentialCalibrationAvailability.SETTLING in availabilities
    return when {
        !isReceiverConnected -> PhaseEssentialRes.string.essential_settings_calibration_start_disabled_tooltip
        // Without per-deck judging, any settling remote blocks the start; with one READY and one
        // SETTLING remote this returns the settling tooltip, where per-deck judging would return
        // null.
        isSettling && !isJudgedPerDeck -> PhaseEssentialRes.string.essential_settings_calibration_remote_settling_tooltip
        EssentialCalibrationAvailability.READY in availabilities -> null
        isSettling -> PhaseEssentialRes.string.essential_settings_calibration_remote_settling_tooltip
        remotes.any { it?.isDocked == true } -> PhaseEssentialRes.string.essential_settings_calibration_remote_docked_tooltip
        else -> PhaseEssentialRes.string.essential_settings_calibration_remote_not_detected_tooltip
    }
}

/** Whether calibration readiness is judged per deck for this firmware major version. */
internal fun isCalibrationJudgedPerDeck(major: Int?): Boolean = major != null && major >= 6

/** The leading number of a firmware version string such as "6.1 beta". */
internal fun String.firmwareMajorOrNull(): Int? = substringBefore(" ").substringBefore(".").toIntOrNull()

/**
 * Checks run in order: pairing first, then docking (which outranks an active calibration), then
 * calibrating, and detection last.
 */
internal fun EssentialRemoteState.calibrationAvailability(): EssentialCalibrationAvailability = when {
    !isPaired -> EssentialCalibrationAvailability.NOT_PAIRED
    isDocked -> EssentialCalibrationAvailability.IN_RECEIVER
    isCalibrating -> EssentialCalibrationAvailability.SETTLING
    // A remote still inside its missing-remote grace counts as not detected even if the receiver
    // sees it.
    isDetectedByReceiver && !isMissingRemoteGrace -> EssentialCalibrationAvailability.READY
    else -> EssentialCalibrationAvailability.NOT_DETECTED
}

/**
 * Sorting first makes the map iterate in deck order. If two states share a deck the later one
 * wins, and unpaired remotes are dropped afterwards.
 */
internal fun calibrationRemotesSnapshot(
    remotes: List<EssentialRemoteState?>,
): Map<DeckId, EssentialCalibrationAvailability> = remotes.filterNotNull()
    .sortedBy { it.deck }
    .associate { it.deck to it.calibrationAvailability() }
    .filterValues { it != EssentialCalibrationAvailability.NOT_PAIRED }

/**
 * Lists the decks still settling when calibration starts, in deck order; the list is empty when
 * the start is not allowed.
 */
internal fun settlingRemotesAtStart(
    canStart: Boolean,
    remotes: List<EssentialRemoteState?>,
): List<DeckId> = if (canStart) {
    remotes.filterNotNull()
        .filter { it.calibrationAvailability() == EssentialCalibrationAvailability.SETTLING }
        .map { it.deck }
        .sorted()
} else {
    emptyList()
}

internal fun isSettlingRemoteSpun(
    remotes: Map<DeckId, EssentialCalibrationAvailability>,
    spunOutsideRun: Set<DeckId>,
): Boolean = remotes.any { (deck, availability) ->
    availability == EssentialCalibrationAvailability.SETTLING && deck in spunOutsideRun
}

/**
 * Adds one settling_remote entry, either spun or left_out, only when some remote is settling; with
 * none it adds nothing.
 */
internal fun settlingRemoteAnalytics(
    remotes: Map<DeckId, EssentialCalibrationAvailability>,
    spunOutsideRun: Set<DeckId>,
): Map<String, String> = if (EssentialCalibrationAvailability.SETTLING in remotes.values) {
    mapOf(
        "settling_remote" to if (isSettlingRemoteSpun(remotes, spunOutsideRun)) "spun" else "left_out",
    )
} else {
    emptyMap()
}
