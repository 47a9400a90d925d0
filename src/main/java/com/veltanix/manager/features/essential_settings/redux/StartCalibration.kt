/*
 * Drives one calibration attempt from a middleware context: it resolves the receiver state, checks
 * whether calibration is blocked, runs the calibration service and reports the outcome as actions
 * and telemetry. Every early exit dispatches CalibrationFailed with an empty details list after
 * tracking an error code. Progress from the service is forwarded as CalibrationProgressed actions
 * while it runs. The snapshot feeds only analytics; the decks to calibrate come from the decks
 * set.
 */
package com.veltanix.manager.features.essential_settings.redux

import com.veltanix.manager.features.essential_calibration.CalibrationResult
import com.veltanix.manager.features.essential_settings.EssentialCalibrationAvailability
import com.veltanix.manager.features.essential_settings.essentialCalibrationBlocker
import com.veltanix.manager.features.essential_settings.isSettlingRemoteSpun
import com.veltanix.manager.features.essential_settings.settlingRemoteAnalytics
import com.veltanix.manager.features.essential_usb.EssentialRemoteState
import com.veltanix.manager.product.phaseessential.resources.PhaseEssentialRes
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_remote_not_detected_tooltip
import com.veltanix.manager.product.phaseessential.resources.essential_settings_error_no_receiver_found
import com.veltanix.manager.utils.Middleware
import com.veltanix.sdk.product.essential.DeckId

/**
 * Runs Essential remote calibration.
 *
 * [snapshot] holds the calibration availability of each deck observed before this run,
 * and is used for the post-calibration telemetry.
 */
internal class StartCalibration(
    private val middleware: EssentialSettingsMiddleware,
    private val context: Middleware.Context<EssentialSettingsAction, EssentialSettingsSideEffect>,
    private val remotes: List<EssentialRemoteState>,
    private val decks: Set<DeckId>,
    private val snapshot: Map<DeckId, EssentialCalibrationAvailability>,
) {
    suspend fun execute() {
        // With no receiver state the attempt ends here, tracking "no_receiver" and failing with
        // the no-receiver string.
        val receiverState = middleware.currentReceiverStateOrNotify(context) ?: run {
            middleware.trackCalibrationError("no_receiver")
            context.next(
                EssentialSettingsAction.CalibrationFailed(
                    PhaseEssentialRes.string.essential_settings_error_no_receiver_found,
                    emptyList(),
                ),
            )
            return
        }
        // Computed once and passed to both the blocker check and the service, so both use the same
        // status mode.
        val usesF6CalibrationStatus = with(middleware) { receiverState.usesF6CalibrationStatus() }
        // A non-null result is the message to fail with; the first argument is always true here.
        val blocker = essentialCalibrationBlocker(
            true,
            remotes,
            usesF6CalibrationStatus,
        )
        // An empty deck set fails even when nothing blocks, and then the not-detected tooltip
        // becomes the message.
        if (blocker != null || decks.isEmpty()) {
            // The error code only reflects whether any deck was settling in the snapshot, whatever
            // caused the failure; e.g. {A: SETTLING, B: anything} gives "remote_settling".
            val settlingPresent = EssentialCalibrationAvailability.SETTLING in snapshot.values
            middleware.trackCalibrationError(
                if (settlingPresent) {
                    "remote_settling"
                } else {
                    "no_ready_remote"
                },
            )
            context.next(
                EssentialSettingsAction.CalibrationFailed(
                    blocker ?: PhaseEssentialRes.string.essential_settings_calibration_remote_not_detected_tooltip,
                    emptyList(),
                ),
            )
            return
        }

        val receiver = receiverState.executor
        // Suspends until calibration ends, dispatching each progress value as it arrives.
        val result = middleware.essentialCalibrationService.runCalibration(
            receiver,
            usesF6CalibrationStatus,
            decks,
            { progress ->
                context.next(EssentialSettingsAction.CalibrationProgressed(progress))
            },
        )
        // Computed once and reused for both success and failure telemetry.
        val analytics = settlingRemoteAnalytics(snapshot, result.spunOutsideRun)
        when (result) {
            is CalibrationResult.Judged -> {
                // Judged results are finished by the middleware, which also receives whether a
                // settling remote was spun outside the run.
                middleware.finishJudgedCalibration(
                    context,
                    receiver,
                    result,
                    isSettlingRemoteSpun(snapshot, result.spunOutsideRun),
                    analytics,
                )
            }

            is CalibrationResult.Failure -> {
                // Failures carry their own error code, message and details, unlike the early exits
                // above.
                middleware.trackCalibrationError(result.errorCode, analytics)
                context.next(
                    EssentialSettingsAction.CalibrationFailed(
                        result.message,
                        result.details,
                    ),
                )
            }
        }
    }
}
