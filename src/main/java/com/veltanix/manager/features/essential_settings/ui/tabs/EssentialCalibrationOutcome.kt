/*
 * Turns the calibration state held by the settings tab into display outcomes, and maps the domain
 * enums used in those outcomes to string resources. toOutcome is the entry point. A finished run
 * goes through finishedOutcome, which splits the decks into calibrated, failed and skipped lists
 * and then picks Partial, Failed, Completed or a no-capture RunFailed. The other extension
 * functions are called while rendering those outcomes: they pick remote names, status labels,
 * failure reasons, fixes and skipped-remote sentences, and they filter and format the correction
 * percentage. Every deck list is sorted by DeckId, so decks appear in a fixed order.
 */
package com.veltanix.manager.features.essential_settings.ui.tabs

import com.veltanix.manager.features.essential_calibration.EssentialDeckCalibration
import com.veltanix.manager.features.essential_calibration.EssentialDeckFailure
import com.veltanix.manager.features.essential_calibration.EssentialDeckProgress
import com.veltanix.manager.features.essential_settings.EssentialCalibrationAvailability
import com.veltanix.manager.features.essential_settings.redux.EssentialCalibrationState
import com.veltanix.manager.product.phaseessential.resources.PhaseEssentialRes
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_error_no_capture
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_error_no_capture_detail
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_fix_pitch
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_fix_spin
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_fix_steady
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_fix_switch_on
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_fix_take_out
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_reason_in_receiver
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_reason_invalid
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_reason_no_capture
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_reason_no_move
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_reason_not_found
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_reason_too_fast
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_reason_too_slow
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_reason_unknown
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_reason_unstable
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_remote_a
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_remote_b
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_remote_skipped_in_receiver
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_remote_skipped_not_detected
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_remote_skipped_settling
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_remote_spun_while_settling
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_status_calibrating
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_status_checking
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_status_waiting
import com.veltanix.sdk.product.essential.DeckId
import kotlin.math.abs
import org.jetbrains.compose.resources.StringResource

/**
 * Maps the calibration state to what the tab shows.
 */
fun EssentialCalibrationState.toOutcome(): EssentialCalibrationOutcome =
    when (this) {
        // Each branch mirrors one state subtype, and the when is an expression with no else. A new
        // state subtype therefore does not compile until it is mapped here.
        EssentialCalibrationState.BeforeStarting -> EssentialCalibrationOutcome.BeforeStarting

        is EssentialCalibrationState.InProgress -> {
            // Rows come from the progress map, so progress {B: RUNNING, A: WAITING} gives rows A
            // then B. The second list holds every deck whose availability is SETTLING, whether or
            // not it has a progress entry.
            EssentialCalibrationOutcome.InProgress(
                // Decks in canonical order
                progress.entries
                    .sortedBy { it.key }
                    .map { (remote, status) -> ProgressingRemote(remote, status) },
                // Decks that are still settling
                remotes.entries
                    .filter { it.value == EssentialCalibrationAvailability.SETTLING }
                    .map { it.key }
                    .sorted(),
            )
        }

        is EssentialCalibrationState.Finished -> {
            // A finished run is not shown as is. Its results are re-sorted into calibrated, failed
            // and skipped decks, and a run with no calibrated and no failed deck becomes a
            // RunFailed.
            finishedOutcome(
                remotes = remotes,
                results = results,
                spunOutsideRun = spunOutsideRun,
            )
        }

        is EssentialCalibrationState.Failed -> {
            // The failure message and detail resources of the state are passed through unchanged.
            EssentialCalibrationOutcome.RunFailed(
                message,
                details,
            )
        }
    }

/**
 * The outcome of a finished run, from the per-deck results, the decks' availability and
 * the decks that were spun outside the run.
 */
private fun finishedOutcome(
    remotes: Map<DeckId, EssentialCalibrationAvailability>,
    results: Map<DeckId, EssentialDeckCalibration>,
    spunOutsideRun: Set<DeckId>,
): EssentialCalibrationOutcome {
    // The filter makes the cast below succeed. correctionPercent is carried over untouched, even
    // if it is not printable; printableCorrection decides later whether it is shown.
    val calibrated = results.entries
        .filter { it.value is EssentialDeckCalibration.Calibrated }
        .sortedBy { it.key }
        .map { (deck, result) ->
            CalibratedRemote(
                deck,
                correctionPercent = (result as EssentialDeckCalibration.Calibrated).correctionPercent,
            )
        }

    // The cast is covered by the filter. Each failed deck keeps its reason and
    // keepsPreviousCalibration flag exactly as the result reports them.
    val failed = results.entries
        .filter { it.value is EssentialDeckCalibration.Failed }
        .sortedBy { it.key }
        .map { (deck, result) ->
            val failure = result as EssentialDeckCalibration.Failed
            FailedRemote(
                deck,
                failure.reason,
                failure.keepsPreviousCalibration,
            )
        }

    // A deck is skipped only when it has no result and its availability passes isSkipped. A deck
    // with no result and any other availability appears in none of the three lists. wasSpun can be
    // true only for a SETTLING deck that is also in spunOutsideRun.
    val skipped = remotes.entries
        .filter { (deck, availability) -> deck !in results && availability.isSkipped() }
        .sortedBy { it.key }
        .map { (deck, availability) ->
            SkippedRemote(
                deck,
                availability,
                // Spun while it was still settling
                availability == EssentialCalibrationAvailability.SETTLING && deck in spunOutsideRun
            )
        }

    // Partial when a deck failed or a skipped deck was spun outside the run
    val someoneSpinsOutsideTheRun = failed.isNotEmpty() || skipped.any { it.wasSpun }
    // Order matters here. Partial needs at least one calibrated deck plus either a failed deck or
    // a spun skipped deck, and it is tested before Failed and Completed. For example, A calibrated
    // and B failed gives Partial, and A calibrated with B SETTLING and spun also gives Partial. A
    // and B both failed gives Failed. A calibrated with B IN_RECEIVER gives Completed with B
    // skipped.
    return when {
        someoneSpinsOutsideTheRun && calibrated.isNotEmpty() -> {
            EssentialCalibrationOutcome.Partial(calibrated, failed, skipped)
        }

        // This branch is reached only when no deck is calibrated, so Failed never carries
        // calibrated decks. Its skipped list may still contain spun decks.
        failed.isNotEmpty() -> EssentialCalibrationOutcome.Failed(failed, skipped)
        // This branch is reached only with no failed deck and no spun skipped deck. Skipped decks
        // that were not spun are still listed.
        calibrated.isNotEmpty() -> EssentialCalibrationOutcome.Completed(calibrated, skipped)

        // Neither calibrated nor failed decks: nothing was captured
        else -> {
            // This branch also covers runs where every deck was skipped, even spun ones, for
            // example A NOT_DETECTED with B SETTLING and spun.
            EssentialCalibrationOutcome.RunFailed(
                PhaseEssentialRes.string.essential_settings_calibration_error_no_capture,
                listOf(
                    PhaseEssentialRes.string.essential_settings_calibration_error_no_capture_detail,
                ),
            )
        }
    }
}

/**
 * Availabilities for which a deck without a result is reported as skipped.
 */
private fun EssentialCalibrationAvailability.isSkipped(): Boolean =
    this == EssentialCalibrationAvailability.IN_RECEIVER
            || this == EssentialCalibrationAvailability.NOT_DETECTED
            || this == EssentialCalibrationAvailability.SETTLING

/** Display name of a deck. */
fun DeckId.remoteName(): StringResource = when (this) {
    // The when is exhaustive over DeckId, so a new deck value needs a name here before it
    // compiles.
    DeckId.A -> PhaseEssentialRes.string.essential_settings_calibration_remote_a
    DeckId.B -> PhaseEssentialRes.string.essential_settings_calibration_remote_b
}

/** What the device reports for an In-progress deck. */
fun EssentialDeckProgress.label(): StringResource = when (this) {
    // There is one status string per progress value. STOPPED shows the checking string.
    EssentialDeckProgress.WAITING ->
        PhaseEssentialRes.string.essential_settings_calibration_status_waiting

    EssentialDeckProgress.RUNNING ->
        PhaseEssentialRes.string.essential_settings_calibration_status_calibrating

    EssentialDeckProgress.STOPPED ->
        PhaseEssentialRes.string.essential_settings_calibration_status_checking
}

/**
 * Why a remote failed, in the user's words.
 */
fun EssentialDeckFailure.reason(): StringResource = when (this) {
    // Every failure value has its own reason string, while fix groups several failures under
    // shared fixes. Being an exhaustive expression, a new failure value must be added to both
    // functions.
    EssentialDeckFailure.NO_MOVE ->
        PhaseEssentialRes.string.essential_settings_calibration_reason_no_move

    EssentialDeckFailure.TOO_SLOW ->
        PhaseEssentialRes.string.essential_settings_calibration_reason_too_slow

    EssentialDeckFailure.TOO_FAST ->
        PhaseEssentialRes.string.essential_settings_calibration_reason_too_fast

    EssentialDeckFailure.UNSTABLE ->
        PhaseEssentialRes.string.essential_settings_calibration_reason_unstable

    EssentialDeckFailure.IN_RECEIVER -> {
        PhaseEssentialRes.string.essential_settings_calibration_reason_in_receiver
    }

    EssentialDeckFailure.NOT_FOUND -> {
        PhaseEssentialRes.string.essential_settings_calibration_reason_not_found
    }

    EssentialDeckFailure.NO_CAPTURE -> {
        PhaseEssentialRes.string.essential_settings_calibration_reason_no_capture
    }

    EssentialDeckFailure.INVALID -> {
        PhaseEssentialRes.string.essential_settings_calibration_reason_invalid
    }

    EssentialDeckFailure.UNKNOWN -> {
        PhaseEssentialRes.string.essential_settings_calibration_reason_unknown
    }
}

/**
 * What the user can do about a failure.
 */
fun EssentialDeckFailure.fix(): StringResource = when (this) {
    // Two failure causes, one fix
    EssentialDeckFailure.TOO_SLOW, EssentialDeckFailure.TOO_FAST ->
        PhaseEssentialRes.string.essential_settings_calibration_fix_pitch

    // NOT_FOUND and NO_CAPTURE share the switch-on fix.
    EssentialDeckFailure.NOT_FOUND, EssentialDeckFailure.NO_CAPTURE ->
        PhaseEssentialRes.string.essential_settings_calibration_fix_switch_on

    EssentialDeckFailure.IN_RECEIVER ->
        PhaseEssentialRes.string.essential_settings_calibration_fix_take_out

    EssentialDeckFailure.NO_MOVE ->
        PhaseEssentialRes.string.essential_settings_calibration_fix_spin

    // Every failure without a more specific fix above gets the steady fix. Listing them instead of
    // using else keeps the compiler checking that each new failure value is given a fix. The fixes
    // helper keeps the first occurrence of each fix, so A TOO_SLOW and B TOO_FAST yield a single
    // pitch line.
    EssentialDeckFailure.UNSTABLE, EssentialDeckFailure.INVALID,
    EssentialDeckFailure.UNKNOWN,
        ->
        PhaseEssentialRes.string.essential_settings_calibration_fix_steady
}

/**
 * The distinct [fix]es, in order of appearance — remotes that need the same fix
 * get one line.
 */
fun List<FailedRemote>.fixes(): List<StringResource> =
    map { it.failure.fix() }.distinct()

/**
 * The sentence for a skipped remote.
 */
fun SkippedRemote.line(): StringResource = when {
    // wasSpun is tested first, so a spun SETTLING deck gets the spun-while-settling sentence
    // instead of the plain settling one.
    wasSpun -> PhaseEssentialRes.string.essential_settings_calibration_remote_spun_while_settling
    availability == EssentialCalibrationAvailability.IN_RECEIVER ->
        PhaseEssentialRes.string.essential_settings_calibration_remote_skipped_in_receiver

    // The else branch catches every remaining availability. For skipped remotes built by
    // finishedOutcome, that can only be NOT_DETECTED.
    availability == EssentialCalibrationAvailability.SETTLING ->
        PhaseEssentialRes.string.essential_settings_calibration_remote_skipped_settling

    else /*  NOT_DETECTED */ -> PhaseEssentialRes.string.essential_settings_calibration_remote_skipped_not_detected
}

/**
 * The correction if it is finite and would not print as 0.00%, otherwise null.
 */
fun CalibratedRemote.printableCorrection(): Float? {
    // abs(it) <= Float.MAX_VALUE is false for NaN and both infinities. abs(it) >= 0.005f drops
    // values too small to show at two decimals. For example, 1.25f is kept and formatSignedPercent
    // renders it as "+1.25%", while -0.003f and NaN give null. A null correction stays null.
    return correctionPercent
        ?.takeIf { abs(it) <= Float.MAX_VALUE && abs(it) >= 0.005f }
}

/**
 * Signed percentage with two decimals, e.g. "+1.25%".
 */
fun Float.formatSignedPercent(): String = "%+.2f%%".format(this)

/**
 * What the calibration tab shows: one value per body, built from the calibration state by
 * [toOutcome]. Failed means remotes failed; RunFailed means the run itself failed.
 */
sealed interface EssentialCalibrationOutcome {
    data object BeforeStarting : EssentialCalibrationOutcome
    data class InProgress(val remotes: List<ProgressingRemote>, val settling: List<DeckId>) : EssentialCalibrationOutcome
    data class Completed(val calibrated: List<CalibratedRemote>, val skipped: List<SkippedRemote>) : EssentialCalibrationOutcome
    data class Partial(
        val calibrated: List<CalibratedRemote>,
        val failed: List<FailedRemote>,
        val skipped: List<SkippedRemote>,
    ) : EssentialCalibrationOutcome
    data class Failed(val failed: List<FailedRemote>, val skipped: List<SkippedRemote>) : EssentialCalibrationOutcome
    data class RunFailed(val message: StringResource, val details: List<StringResource>) : EssentialCalibrationOutcome
}
