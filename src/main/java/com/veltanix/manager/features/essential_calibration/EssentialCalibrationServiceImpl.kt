/*
 * Runs a remote calibration on an Essential receiver and reports whether it worked. It reads the
 * receiver's calibration infos, sends START, polls a status register during a fixed window, then
 * judges the outcome, and it sends START again while the result is still undecided. runCalibration
 * picks one of two CalibrationRun subclasses, depending on which status register the receiver
 * reports. runAttempts then drives that run in a fixed order: readBaseline, then poll and
 * closeAttempt for each attempt, then giveUp. The run keeps the status from before START and the
 * latest status, so a result left over from an earlier calibration is not taken as new. An outcome
 * faked from the dev panel (EssentialDevSettings) replaces the run.
 */
package com.veltanix.manager.features.essential_calibration

import com.veltanix.logger.Logger
import com.veltanix.manager.features.essential_actions.getRemoteCalibrationInfos
import com.veltanix.manager.features.essential_actions.getRemoteCalibrationStatus
import com.veltanix.manager.features.essential_actions.getRemoteCalibrationStatusF6
import com.veltanix.manager.features.essential_actions.startRemoteCalibration
import com.veltanix.manager.features.essential_dev.EssentialDevSettings
import com.veltanix.manager.features.essential_dev.EssentialDevSettings.FakeEssentialCalibrationFailureType as FakeFailure
import com.veltanix.manager.features.essential_dev.EssentialDevSettings.FakeEssentialCalibrationOutcome as FakeOutcome
import com.veltanix.manager.product.phaseessential.resources.PhaseEssentialRes
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_error_default_detail
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_error_during
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_error_no_capture
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_error_no_capture_detail
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_error_not_started
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_error_not_started_detail
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_error_restarted
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_error_restarted_detail
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_error_start
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_error_start_detail
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_error_timeout
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_error_timeout_detail
import com.veltanix.manager.product.phaseessential.resources.essential_settings_error_no_receiver_found
import com.veltanix.sdk.product.essential.DeckId
import com.veltanix.sdk.product.essential.EssentialReceiver
import com.veltanix.sdk.product.essential.parsers.CalibrationData
import com.veltanix.sdk.product.essential.parsers.CalibrationDataF6
import com.veltanix.sdk.product.essential.parsers.CalibrationFailReason
import com.veltanix.sdk.product.essential.parsers.CalibrationInfo
import com.veltanix.sdk.product.essential.parsers.CalibrationStatus
import com.veltanix.sdk.product.essential.parsers.ScaleCalibrationState
import kotlinx.coroutines.delay
import kotlin.math.abs
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource

internal class EssentialCalibrationServiceImpl(
    private val devSettings: EssentialDevSettings? = null,
) : EssentialCalibrationService {

    override suspend fun runCalibration(
        receiver: EssentialReceiver,
        usesF6CalibrationStatus: Boolean,
        decks: Set<DeckId>,
        onProgress: (Map<DeckId, EssentialDeckProgress>) -> Unit,
    ): CalibrationResult {
        // The decks are sorted so the logged order does not depend on how the set iterates.
        Logger.info("Essential calibration requested for decks ${decks.sorted().joinToString { it.name }}")
        fakeResult(decks)?.let { Logger.info("Essential calibration faked: ${it.logLabel()}"); return it }
        // These infos are read before the run object exists. A failed read is passed on as null
        // and is not treated as an error.
        val infosBefore = receiver.readCalibrationInfos("before START")
        // The flag chooses the status register. F6Run makes 2 attempts and tracks each deck
        // separately, while LegacyRun makes 3 attempts on one status that all decks share.
        val run: CalibrationRun<*> = if (usesF6CalibrationStatus) {
            F6Run(receiver = receiver, decks = decks, onProgress = onProgress)
        } else {
            LegacyRun(receiver = receiver, decks = decks, onProgress = onProgress)
        }
        val result = runAttempts(receiver, run, infosBefore)
        Logger.info("Essential calibration ended: ${result.logLabel()}")
        // The infos are read again whatever the outcome, but only a Judged result makes use of
        // them.
        val infosAfter = receiver.readCalibrationInfos("after the run")
        return result.withCorrections(infosBefore, infosAfter)
    }

    /**
     * The dev panel's faked outcome for [decks], or null while it is None. A run-level failure
     * type fails the whole run; a deck-level one fails the outcome's failing decks.
     */
    private fun fakeResult(decks: Set<DeckId>): CalibrationResult? {
        val settings = devSettings ?: return null
        val failing = when (settings.fakeEssentialCalibrationOutcome().value) {
            FakeOutcome.None -> return null
            FakeOutcome.Success -> emptySet()
            FakeOutcome.Failure -> decks
            FakeOutcome.DeckASuccessDeckBFailure -> setOf(DeckId.B)
            FakeOutcome.DeckAFailureDeckBSuccess -> setOf(DeckId.A)
        }
        val reason = if (failing.isEmpty()) null else when (settings.fakeEssentialCalibrationFailureType().value) {
            FakeFailure.StartFailed -> return startFailure()
            FakeFailure.FetchStatusFailed -> return fetchStatusFailure()
            FakeFailure.Timeout -> return timeoutFailure()
            FakeFailure.NoReceiver ->
                return CalibrationResult.Failure(PhaseEssentialRes.string.essential_settings_error_no_receiver_found, emptyList(), "no_receiver")
            FakeFailure.Restarted -> return restartedFailure()
            FakeFailure.NoCapture -> return noCaptureFailure()
            FakeFailure.NoMovement -> EssentialDeckFailure.NO_MOVE
            FakeFailure.TooSlow -> EssentialDeckFailure.TOO_SLOW
            FakeFailure.TooFast -> EssentialDeckFailure.TOO_FAST
            FakeFailure.Unstable -> EssentialDeckFailure.UNSTABLE
            FakeFailure.NoRemotePaired -> EssentialDeckFailure.NOT_FOUND
            FakeFailure.InReceiver -> EssentialDeckFailure.IN_RECEIVER
            FakeFailure.GenericFailure -> EssentialDeckFailure.UNKNOWN
        }
        return CalibrationResult.Judged(
            decks.sorted().associateWith { if (it in failing && reason != null) EssentialDeckCalibration.Failed(reason) else EssentialDeckCalibration.Calibrated() },
            reason?.name?.lowercase().orEmpty(),
        )
    }

    /**
     * Runs up to [CalibrationRun.attempts] START + poll cycles. An attempt whose closing
     * judgement is undecided is retried, and [CalibrationRun.giveUp] decides once all are
     * used. A failed status poll never aborts the run: it is logged once per failure
     * streak and the next tick retries.
     */
    private suspend fun runAttempts(
        receiver: EssentialReceiver,
        run: CalibrationRun<*>,
        infosBefore: List<CalibrationInfo>?,
    ): CalibrationResult {
        // The baseline is read once, before the first START. Every attempt is therefore compared
        // with the state from before the whole run, not with the state before the latest retry.
        run.readBaseline()
        for (attempt in 1..run.attempts) {
            Logger.info("Essential calibration START, attempt $attempt/${run.attempts}")
            // A START failure ends the whole run at once, even on a later attempt, and giveUp is
            // never consulted.
            receiver.startRemoteCalibration().onFailure { throwable ->
                Logger.error("Failed to start Essential calibration", throwable)
                return startFailure()
            }
            // The window is measured on a monotonic clock. With 2500 ms and a 250 ms pause, up to
            // ten polls fit in it, and fewer fit when reads are slow because each read adds to its
            // cycle.
            val deadline = TimeSource.Monotonic.markNow() + ATTEMPT_WINDOW
            while (deadline.hasNotPassedNow()) {
                run.poll()
                delay(STATUS_POLL_INTERVAL)
            }
            // The lambda runs only if judge asks for it, so the extra infos read happens only when
            // needed. Any non-null result ends the loop, including a failed status fetch.
            run.closeAttempt {
                val infosAfter = receiver.readCalibrationInfos("at the end of attempt $attempt")
                haveCalibrationInfosChanged(infosBefore, infosAfter)
            }?.let { return it }
        }
        // This line is reached only when every attempt came back undecided.
        return run.giveUp()
    }

    /**
     * Reads and logs the remote calibration infos. A failed read is logged and yields null.
     */
    private suspend fun EssentialReceiver.readCalibrationInfos(
        moment: String,
    ): List<CalibrationInfo>? =
        getRemoteCalibrationInfos()
            .onSuccess { infos ->
                Logger.info("Essential calibration infos $moment: ${infos.joinToString { it.describe() }}")
            }
            .onFailure { Logger.warn("Could not read the Essential calibration infos $moment") }
            .getOrNull()

    /**
     * Attaches the correction applied to each calibrated deck when the before/after
     * calibration infos allow attributing one (see [attributeCorrections]). An
     * unattributable correction leaves the result untouched.
     */
    private fun CalibrationResult.withCorrections(
        before: List<CalibrationInfo>?,
        after: List<CalibrationInfo>?,
    ): CalibrationResult {
        // Failures are returned unchanged, and only Judged results can carry corrections.
        if (this !is CalibrationResult.Judged) return this
        val calibratedDecks = this.decks.filterValues { calibration ->
            calibration is EssentialDeckCalibration.Calibrated
        }.keys
        if (calibratedDecks.isEmpty()) return this
        // Only decks already judged Calibrated are offered for attribution, and a deck missing
        // from the returned map keeps its verdict.
        val corrections = attributeCorrections(before, after, calibratedDecks)
        if (corrections.isEmpty()) {
            Logger.info("Essential calibration correction not attributed for decks ${calibratedDecks.joinToString()}")
            return this
        }
        Logger.info("Essential calibration correction: ${corrections.entries.joinToString { "${it.key}=${it.value}" }}")
        // A verdict is replaced only for decks found in corrections. Every other deck, including
        // those that are not Calibrated, keeps its value.
        val decks = this.decks.mapValues { (deck, calibration) ->
            corrections[deck]?.let { correction ->
                EssentialDeckCalibration.Calibrated(correction)
            } ?: calibration
        }
        return copy(decks = decks)
    }

    /**
     * One calibration program followed through a status register of type [S]: reads the
     * status before START, polls it while an attempt runs and judges it at its end.
     */
    private abstract class CalibrationRun<S>(
        private val label: String,
        protected val decks: Set<DeckId>,
        private val onProgress: (Map<DeckId, EssentialDeckProgress>) -> Unit,
    ) {
        /**
         * This is the number of START cycles runAttempts makes before it falls back to giveUp.
         */
        abstract val attempts: Int

        /**
         * This holds the status read before the first START, or null if that read failed.
         * Subclasses compare against it to tell fresh results from stale ones, and only
         * readBaseline writes it.
         */
        protected var baseline: S? = null
            private set
        /**
         * This holds the last status read successfully in any attempt. Only keep writes it, and
         * giveUp relies on it.
         */
        protected var latest: S? = null
            private set
        /**
         * This stays true while polls keep failing, and the first successful poll resets it.
         */
        private var isPollFailing = false
        /**
         * It starts as null, so the first kept status always reaches onProgress.
         */
        private var publishedProgress: Map<DeckId, EssentialDeckProgress>? = null
        /**
         * The clock starts when the run object is built. The times passed to record therefore
         * count from before the first START and keep growing across attempts.
         */
        private val startedAt = TimeSource.Monotonic.markNow()

        protected abstract suspend fun read(): Result<S>

        protected abstract fun summary(status: S): String

        protected abstract fun record(status: S, at: Duration)

        protected abstract fun progress(status: S): Map<DeckId, EssentialDeckProgress>

        /** Returns null when the attempt is undecided and START should be retried. */
        protected abstract suspend fun judge(
            status: S,
            infosChanged: suspend () -> Boolean,
        ): CalibrationResult?

        abstract fun giveUp(): CalibrationResult

        /**
         * A failed read leaves the baseline null instead of stopping the run.
         */
        suspend fun readBaseline() {
            baseline = read()
                .onSuccess { Logger.info("Essential calibration $label status before START: ${summary(it)}") }
                .onFailure { Logger.warn("Could not read the Essential calibration $label status before START") }
                .getOrNull()
        }

        suspend fun poll() {
            read()
                .onSuccess {
                    // Resetting the flag lets the next streak log again. For example, the sequence
                    // fail, fail, success, fail produces two warnings.
                    isPollFailing = false
                    keep(it)
                }
                .onFailure { throwable ->
                    // Only the first failure of a streak is logged
                    if (!isPollFailing) {
                        Logger.warn("Essential calibration $label status poll failed: ${throwable.message}")
                    }
                    isPollFailing = true
                }
        }

        /**
         * Unlike poll, a failed read here ends the run with fetchStatusFailure instead of moving
         * on to another attempt.
         */
        suspend fun closeAttempt(infosChanged: suspend () -> Boolean): CalibrationResult? {
            val status = read().getOrElse { throwable ->
                Logger.error("Failed to fetch Essential calibration $label status", throwable)
                return fetchStatusFailure()
            }
            // The closing status is kept before judging, so latest, record and the published
            // progress all include it, and giveUp can see it later.
            keep(status)
            return judge(status, infosChanged)
        }

        private fun keep(status: S) {
            // A status is logged only when it differs from the previous one, so a register that
            // does not change is not logged every 250 ms.
            if (status != latest) {
                Logger.info("Essential calibration $label status: ${summary(status)}")
            }
            latest = status
            // record is called for every successful read, including one whose status has not
            // changed.
            record(status, startedAt.elapsedNow())
            val progress = progress(status)
            // onProgress is called only when the per-deck map actually changes.
            if (progress != publishedProgress) {
                publishedProgress = progress
                onProgress(progress)
            }
        }
    }

    /**
     * Run for receivers reporting the F6 calibration status, which tracks each deck's
     * capture spans.
     */
    private inner class F6Run(
        private val receiver: EssentialReceiver,
        decks: Set<DeckId>,
        onProgress: (Map<DeckId, EssentialDeckProgress>) -> Unit,
    ) : CalibrationRun<CalibrationDataF6>(
        label = "F6",
        decks = decks,
        onProgress = onProgress,
    ) {
        override val attempts = 2
        /**
         * This collects each deck's capture spans from every recorded status across all attempts.
         * Its finished keys mark decks as STOPPED.
         */
        private val captureSpans = F6CaptureSpans()

        override suspend fun read() = receiver.getRemoteCalibrationStatusF6()

        override fun summary(status: CalibrationDataF6) = status.describe()

        override fun record(status: CalibrationDataF6, at: Duration) {
            captureSpans.record(status, at)
        }

        override fun progress(status: CalibrationDataF6): Map<DeckId, EssentialDeckProgress> {
            // Decks are matched by registerIndex. A running deck takes precedence over a finished
            // one, so a deck that spins again after a finished span shows RUNNING.
            val running = status.runningDecks()
            val finished = captureSpans.finished.keys
            return decks.associateWith { deck ->
                val index = deck.registerIndex
                when {
                    index in running -> EssentialDeckProgress.RUNNING
                    index in finished -> EssentialDeckProgress.STOPPED
                    else -> EssentialDeckProgress.WAITING
                }
            }
        }

        override suspend fun judge(
            status: CalibrationDataF6,
            infosChanged: suspend () -> Boolean,
        ): CalibrationResult? {
            // If any requested deck is still running, the attempt is undecided, so another START
            // follows, or giveUp if no attempts remain.
            if (status.runningDecksOf(decks).isNotEmpty()) return null
            val finished = captureSpans.finished
            if (finished.isNotEmpty()) {
                Logger.info("Essential calibration F6 capture spans: ${finished.describe()}")
            }
            // Remotes that spun outside the run are logged and attached to the verdict, but they
            // do not stop a verdict from being given.
            val spunOutside = spunOutsideRun(baseline, status, finished, decks)
            if (spunOutside.isNotEmpty()) {
                Logger.warn("Essential calibration F6 remotes outside the run spun: ${spunOutside.joinToString()}")
            }
            // The first try passes false and does not consult the infos. Only if it finds nothing,
            // and no capture outside the run was seen, is infosChanged() called, which costs an
            // extra infos read. A capture outside the run forces an empty map, which leaves the
            // attempt undecided.
            val lastStates = freshF6LastStates(baseline, status, finished, decks, false).ifEmpty {
                if (hasCapturedOutsideRun(status, finished, decks)) {
                    Logger.warn("Essential calibration F6 capture seen outside the run, its records not counted")
                    emptyMap()
                } else {
                    freshF6LastStates(baseline, status, finished, decks, infosChanged())
                }
            }
            // An empty map means nothing can be credited to this run, so START is retried.
            if (lastStates.isEmpty()) {
                Logger.warn("Essential calibration F6 register unchanged since before START, previous result ignored")
                return null
            }
            return CalibrationResult.Judged(
                f6DeckVerdicts(lastStates, decks, baseline),
                f6ErrorCode(lastStates, decks),
                spunOutside,
            )
        }

        override fun giveUp(): CalibrationResult {
            // If latest is null, it counts as having no running deck and leads to
            // noCaptureFailure. timeoutFailure is returned only when the last kept status still
            // shows a requested deck running.
            val failure = if (latest?.runningDecksOf(decks).isNullOrEmpty()) {
                noCaptureFailure()
            } else {
                timeoutFailure()
            }
            // Remotes that spun outside the run are carried into the failure too, computed against
            // the same spans that judge uses.
            val spunOutside = latest?.let {
                spunOutsideRun(baseline, it, captureSpans.finished, decks)
            } ?: emptySet()
            return failure.copy(spunOutsideRun = spunOutside)
        }
    }

    /**
     * Run for receivers reporting the legacy calibration status, shared by all decks.
     */
    private inner class LegacyRun(
        private val receiver: EssentialReceiver,
        decks: Set<DeckId>,
        onProgress: (Map<DeckId, EssentialDeckProgress>) -> Unit,
    ) : CalibrationRun<CalibrationData>(
        label = "legacy",
        decks = decks,
        onProgress = onProgress,
    ) {
        override val attempts = 3
        /**
         * This flag stays set across attempts once any ONGOING status has been recorded. It turns
         * later idle-looking progress into STOPPED and also goes into the freshness check.
         */
        private var seenOngoing = false

        override suspend fun read() = receiver.getRemoteCalibrationStatus()

        override fun summary(status: CalibrationData) = status.describe()

        override fun record(status: CalibrationData, at: Duration) {
            if (status.status == CalibrationStatus.ONGOING) seenOngoing = true
        }

        /**
         * There is one shared status, so every deck gets the same progress value.
         */
        override fun progress(status: CalibrationData) = decks.associateWith {
            when {
                status.status == CalibrationStatus.ONGOING -> EssentialDeckProgress.RUNNING
                seenOngoing -> EssentialDeckProgress.STOPPED
                else -> EssentialDeckProgress.WAITING
            }
        }

        override suspend fun judge(
            status: CalibrationData,
            infosChanged: suspend () -> Boolean,
        ): CalibrationResult? {
            when (status.status) {
                // IDLE is final: it returns notStartedFailure and START is not retried.
                CalibrationStatus.IDLE -> return notStartedFailure()
                CalibrationStatus.ONGOING -> return null
                else -> {
                    val fresh = isLegacyResultFresh(baseline, status, seenOngoing)
                    // Because && short-circuits, the infos are read only when the register does
                    // not look fresh.
                    if (!fresh && !infosChanged()) {
                        Logger.warn("Essential calibration register unchanged since before START, previous result ignored")
                        return null
                    }
                }
            }
            return when (status.status) {
                // RESTARTED ends the run with a failure rather than a retry.
                CalibrationStatus.RESTARTED -> restartedFailure()
                // Only FAIL carries an analytics error code, and the other final statuses are
                // judged without one.
                CalibrationStatus.FAIL -> CalibrationResult.Judged(
                    decks = legacyDeckVerdicts(status, decks),
                    errorCode = status.failReasons.toAnalyticsErrorCode(),
                )
                else -> CalibrationResult.Judged(decks = legacyDeckVerdicts(status, decks))
            }
        }

        override fun giveUp(): CalibrationResult {
            val latestStatus = latest?.status
            // A null latest, or any status other than ONGOING, leads to noCaptureFailure.
            return if (latestStatus == CalibrationStatus.ONGOING) {
                timeoutFailure()
            } else {
                noCaptureFailure()
            }
        }
    }

    /**
     * Analytics error code made of the distinct fail reasons, lowercased and comma-separated.
     */
    private fun Pair<CalibrationFailReason, CalibrationFailReason>.toAnalyticsErrorCode(): String {
        // All reasons reported during the calibration attempt
        val allReasons = listOf(first, second).filter {
            // NONE entries are dropped, so two NONE values leave an empty list.
            it != CalibrationFailReason.NONE
        }
        // If not just NO_REMOTE_PAIRED or INV, focus on the interesting reasons in analytics
        val notableReasons = allReasons.filter {
            it != CalibrationFailReason.NO_REMOTE_PAIRED && it != CalibrationFailReason.INV
        }
        // Here is how the cases work out. (NO_REMOTE_PAIRED, NONE) gives no notable reasons, so it
        // falls back to "no_remote_paired". (INV, INV) collapses to "inv" after distinct. (NONE,
        // NONE) gives an empty string, which becomes "unknown".
        return (notableReasons.ifEmpty { allReasons })
            .distinct()
            .joinToString(",") { it.name.lowercase() }
            .ifEmpty { "unknown" }
    }

    private companion object {
        /**
         * Each attempt polls for 2.5 s, so F6 runs poll for about 5 s in total and legacy runs for
         * about 7.5 s, plus one closing read per attempt.
         */
        private val ATTEMPT_WINDOW = 2500.milliseconds
        /**
         * This pause is added after each poll's read time, so the real gap between reads is at
         * least 250 ms.
         */
        private val STATUS_POLL_INTERVAL = 250.milliseconds
    }
}

/*
 * Turns calibration register snapshots for decks A and B into per-deck verdicts, error codes and
 * pitch corrections. The F6 path compares each deck's last state with a snapshot taken before the
 * run and with the capture spans measured during it, using freshF6LastStates. Its result then
 * feeds f6DeckVerdicts and f6ErrorCode. The legacy path reads one whole-run status plus per-deck
 * fail reasons. hasCapturedOutsideRun and spunOutsideRun flag activity on decks that were not
 * requested, and the private builders supply the Failure values and log strings.
 */
/**
 * The shortest capture that lets an unchanged last state count as a real result. The comparison is
 * >=, so a 900 ms span is trusted while an 850 ms span is turned into FAIL_NO_MOVE.
 */
private val MIN_F6_CAPTURE_SPAN: Duration = 900.milliseconds

/**
 * Each builder returns a new Failure holding a title resource, a single detail resource and the
 * machine error code that logLabel prints. This one pairs the "during" title with the generic
 * default detail.
 */
private fun fetchStatusFailure(): CalibrationResult.Failure =
  CalibrationResult.Failure(
    PhaseEssentialRes.string.essential_settings_calibration_error_during,
    listOf(PhaseEssentialRes.string.essential_settings_calibration_error_default_detail),
    "fetch_status_error",
  )

private fun startFailure(): CalibrationResult.Failure =
  CalibrationResult.Failure(
    PhaseEssentialRes.string.essential_settings_calibration_error_start,
    listOf(PhaseEssentialRes.string.essential_settings_calibration_error_start_detail),
    "start_error",
  )

private fun timeoutFailure(): CalibrationResult.Failure =
  CalibrationResult.Failure(
    PhaseEssentialRes.string.essential_settings_calibration_error_timeout,
    listOf(PhaseEssentialRes.string.essential_settings_calibration_error_timeout_detail),
    "timeout",
  )

private fun noCaptureFailure(): CalibrationResult.Failure =
  CalibrationResult.Failure(
    PhaseEssentialRes.string.essential_settings_calibration_error_no_capture,
    listOf(PhaseEssentialRes.string.essential_settings_calibration_error_no_capture_detail),
    "no_capture",
  )

private fun notStartedFailure(): CalibrationResult.Failure =
  CalibrationResult.Failure(
    PhaseEssentialRes.string.essential_settings_calibration_error_not_started,
    listOf(PhaseEssentialRes.string.essential_settings_calibration_error_not_started_detail),
    "not_started",
  )

private fun restartedFailure(): CalibrationResult.Failure =
  CalibrationResult.Failure(
    PhaseEssentialRes.string.essential_settings_calibration_error_restarted,
    listOf(PhaseEssentialRes.string.essential_settings_calibration_error_restarted_detail),
    "restarted",
  )

// -------------------------------------------------------------------------
// Log labels: these produce ONLY diagnostic log strings.
// -------------------------------------------------------------------------

/** Compact label for a [CalibrationResult], for the logs. */
private fun CalibrationResult.logLabel(): String = when (this) {
  is CalibrationResult.Judged ->
    decks.entries.joinToString(prefix = "judged ") { (deck, status) -> "$deck=${status.logLabel()}" }
  is CalibrationResult.Failure -> "failure $errorCode"
}

/** Per-deck label distinguishing a calibrated deck from a kept/unkept failure. */
private fun EssentialDeckCalibration.logLabel(): String = when (this) {
  is EssentialDeckCalibration.Calibrated -> "calibrated"
  is EssentialDeckCalibration.Failed ->
    "failed ${reason.name.lowercase()}${if (keepsPreviousCalibration) " (previous kept)" else ""}"
}

/** One-line summary of an [CalibrationDataF6] register snapshot (per-deck drive state + last result). */
private fun CalibrationDataF6.describe(): String =
  "A=${status.first} B=${status.second}, last A=${lastSuccessStatus.first} B=${lastSuccessStatus.second}"

/** One-line summary of an [CalibrationData] register snapshot (overall status + fail reasons). */
private fun CalibrationData.describe(): String = "${status}, reasons A=${failReasons.first} B=${failReasons.second}"

/** One-line summary of a [CalibrationInfo] snapshot (pairing + corrections + timestamp). */
private fun CalibrationInfo.describe(): String =
  "pairing=${pairingId.toString(16)} speed=${averageSpeedRadS} pitch=${relativePitchComp} time=${time}"

// -------------------------------------------------------------------------
// Per-deck main-register state mapping (F6).
// -------------------------------------------------------------------------

/** Register index of a deck: 0 = A, 1 = B. */
private val DeckId.registerIndex: Int
  get() = when (this) {
    // The index is the position in the status and lastSuccessStatus pairs and the key used in the
    // captureSpans maps.
    DeckId.A -> 0
    DeckId.B -> 1
  }

/** The last calibration result reported for [deck]. */
private fun CalibrationDataF6.lastStateOf(deck: DeckId): ScaleCalibrationState = when (deck) {
  // Callers treat this value as the last outcome of any kind, because f6DeckVerdicts maps FAIL
  // states read from it.
  DeckId.A -> lastSuccessStatus.first
  DeckId.B -> lastSuccessStatus.second
}

/** The fail reason reported for [deck]. */
private fun Pair<CalibrationFailReason, CalibrationFailReason>.reasonOf(deck: DeckId): CalibrationFailReason =
  when (deck) {
    // The first element belongs to A and the second to B, matching the order of the failReasons
    // pair.
    DeckId.A -> first
    DeckId.B -> second
  }

/** Register indices (0=A, 1=B) of the decks whose current state is not IDLE. */
internal fun CalibrationDataF6.runningDecks(): Set<Int> =
  listOf(status.first, status.second)
    .withIndex()
    .filter { it.value != ScaleCalibrationState.IDLE }
    .map { it.index }
    .toSet()

/**
 * f6ErrorCode drops these states before building codes, so only FAIL_* states and FAIL produce
 * error codes.
 */
private val F6_CALIBRATION_NON_ERROR_STATES: Set<ScaleCalibrationState> =
  setOf(
    ScaleCalibrationState.IDLE,
    ScaleCalibrationState.RUNNING,
    ScaleCalibrationState.END,
  )

/** The running register indices restricted to [decks]. */
internal fun CalibrationDataF6.runningDecksOf(decks: Set<DeckId>): Set<Int> =
  runningDecks().intersect(decks.map { it.registerIndex }.toSet())

/** True when a capture span or a running state was seen on a deck outside [decks]. */
internal fun hasCapturedOutsideRun(
  status: CalibrationDataF6,
  captureSpans: Map<Int, Duration>,
  decks: Set<DeckId>,
): Boolean {
  // The requested decks are converted to register indices so they can be compared with
  // captureSpans keys and runningDecks.
  val focus = decks.map { it.registerIndex }.toSet()
  val running = status.runningDecks()
  // Any captured or non-IDLE index outside the focus counts, whatever its span length. For
  // example, with decks={A} and a B span of 10 ms, the result is true.
  return (captureSpans.keys + running).any { it !in focus }
}

/**
 * Decks outside [decks] that are still running, or that were captured and freshly reached END
 * compared with [baseline].
 */
internal fun spunOutsideRun(
  baseline: CalibrationDataF6?,
  status: CalibrationDataF6,
  captureSpans: Map<Int, Duration>,
  decks: Set<DeckId>,
): Set<DeckId> {
  // When both decks are requested this list is empty, so the function always returns an empty set.
  val outsideFocus = DeckId.entries.filter { it !in decks }
  val running =
    outsideFocus
      .filter { status.runningDecks().contains(it.registerIndex) }
      .toSet()
  val outsideCapture =
    outsideFocus
      .filter { captureSpans.containsKey(it.registerIndex) }
      .toSet()
  // Only captured outside decks are checked, so an uncaptured deck never counts here even if its
  // last state changed. Passing infosChanged=false means that, with a baseline and no proven deck,
  // nothing is returned. Without a baseline, every captured outside deck's last state is returned
  // as is.
  val freshCompletions =
    freshF6LastStates(baseline, status, captureSpans, outsideCapture, infosChanged = false)
  val completedOutsideFocus =
    freshCompletions
      .filterValues { it == ScaleCalibrationState.END }
      .keys
  // A deck can appear through either route, and the set union merges the duplicates.
  return running + completedOutsideFocus
}

/**
 * Last states of [decks] that are proven fresh against [baseline]. Without a baseline every deck's
 * last state is returned. A deck counts as fresh when its last state changed, or when it kept its
 * state but was captured; a capture shorter than [MIN_F6_CAPTURE_SPAN] is reported as FAIL_NO_MOVE.
 * When no deck is proven fresh, all last states are returned only if [infosChanged].
 */
internal fun freshF6LastStates(
  baseline: CalibrationDataF6?,
  status: CalibrationDataF6,
  captureSpans: Map<Int, Duration>,
  decks: Set<DeckId>,
  infosChanged: Boolean,
): Map<DeckId, ScaleCalibrationState> {
  // Sorting gives the returned maps a stable iteration order, which callers' logs and verdict maps
  // rely on.
  val sortedDecks = decks.sorted()
  val statusTerminal = sortedDecks.associateWith { status.lastStateOf(it) }
  // Without a baseline there is nothing to compare against, so unchanged or stale states are
  // returned as they are.
  if (baseline == null) return statusTerminal
  val proven =
    sortedDecks.mapNotNull { deck ->
      val lastState = status.lastStateOf(deck)
      val performedRun = captureSpans[deck.registerIndex]
      when {
        // A changed last state is accepted even without a capture. For example, baseline A=END and
        // now A=FAIL_TOO_SLOW yields A to FAIL_TOO_SLOW.
        lastState != baseline.lastStateOf(deck) -> deck to lastState
        // An unchanged last state is only trusted when the deck was captured long enough.
        performedRun == null -> null
        // If the state is unchanged, a 3400 ms capture keeps it as is, while an 850 ms capture
        // falls to the next branch and becomes FAIL_NO_MOVE.
        performedRun >= MIN_F6_CAPTURE_SPAN -> deck to lastState
        else -> deck to ScaleCalibrationState.FAIL_NO_MOVE
      }
    }.toMap()
  // Only proven decks are returned, so f6DeckVerdicts reports an unproven requested deck as
  // NO_CAPTURE.
  if (proven.isNotEmpty()) return proven
  // When the CalibrationInfo list changed but no deck is proven, every requested deck's current
  // last state is accepted.
  return if (infosChanged) statusTerminal else emptyMap()
}

/**
 * Per-deck verdicts for the F6 path. A missing, IDLE or RUNNING state is reported as no capture; a
 * failed deck keeps its previous calibration when its [baseline] last state was END.
 */
internal fun f6DeckVerdicts(
  fresh: Map<DeckId, ScaleCalibrationState>,
  decks: Set<DeckId>,
  baseline: CalibrationDataF6?,
): Map<DeckId, EssentialDeckCalibration> = decks.sorted().associateWith { deck ->
  val failure = when (fresh[deck]) {
    // END is the only state that yields Calibrated.
    ScaleCalibrationState.END -> null
    // A null state means the deck was absent from fresh, that is, it was not proven fresh.
    null, ScaleCalibrationState.IDLE, ScaleCalibrationState.RUNNING -> EssentialDeckFailure.NO_CAPTURE
    ScaleCalibrationState.FAIL_NO_MOVE -> EssentialDeckFailure.NO_MOVE
    ScaleCalibrationState.FAIL_TOO_SLOW -> EssentialDeckFailure.TOO_SLOW
    ScaleCalibrationState.FAIL_TOO_FAST -> EssentialDeckFailure.TOO_FAST
    ScaleCalibrationState.FAIL_NOT_CONST -> EssentialDeckFailure.UNSTABLE
    ScaleCalibrationState.FAIL_NO_REMOTE -> EssentialDeckFailure.NOT_FOUND
    ScaleCalibrationState.FAIL -> EssentialDeckFailure.UNKNOWN
  }
  if (failure == null) {
    EssentialDeckCalibration.Calibrated()
  } else {
    // A failure keeps the previous calibration only when the baseline's last state was END. A null
    // baseline gives false.
    val keeps = baseline?.lastStateOf(deck) == ScaleCalibrationState.END
    EssentialDeckCalibration.Failed(failure, keeps)
  }
}

/**
 * Comma-separated error codes for the observed failing states. Specific failures win over the
 * generic FAIL_NO_REMOTE/FAIL codes; "no_capture" is added when a requested deck has no state.
 */
internal fun f6ErrorCode(
  fresh: Map<DeckId, ScaleCalibrationState>,
  decks: Set<DeckId>,
): String {
  // This reads every value in fresh, including decks outside decks if the map holds them.
  val realFailures =
    fresh.values.filter { it !in F6_CALIBRATION_NON_ERROR_STATES }
  val observedErrorCodes =
    realFailures
      .filter {
        // Generic codes are used only when nothing more specific exists. For example,
        // A=FAIL_TOO_FAST and B=FAIL yields "fail_too_fast", while FAIL_NO_REMOTE alone yields
        // "fail_no_remote".
        it != ScaleCalibrationState.FAIL_NO_REMOTE &&
          it != ScaleCalibrationState.FAIL
      }.ifEmpty { realFailures }
      .map { it.name.lowercase() }
  // An absent requested deck adds "no_capture". Empty fresh with decks={A,B} yields exactly
  // "no_capture". If every requested state is IDLE, RUNNING or END, the result is an empty string.
  val requestedProofWasMissing = decks.any { fresh[it] == null }
  // distinct keeps the first occurrence of each code, so the observed codes stay ahead of
  // "no_capture".
  return (observedErrorCodes + if (requestedProofWasMissing) listOf("no_capture") else emptyList())
    .distinct()
    .joinToString(",")
}

/** Per-deck verdicts for the legacy path (whole-run status + [CalibrationData.failReasons]). */
internal fun legacyDeckVerdicts(
  status: CalibrationData,
  decks: Set<DeckId>,
): Map<DeckId, EssentialDeckCalibration> = decks.sorted().associateWith { deck ->
  if (status.status == CalibrationStatus.DONE) {
    // DONE marks every requested deck as calibrated, whatever its entry in failReasons.
    EssentialDeckCalibration.Calibrated()
  } else {
    // For any status other than DONE, every requested deck fails, using its own reason from the
    // pair.
    EssentialDeckCalibration.Failed(status.failReasons.reasonOf(deck).toDeckFailure())
  }
}

/** The [EssentialDeckFailure] for a legacy per-deck failure reason. */
private fun CalibrationFailReason.toDeckFailure(): EssentialDeckFailure = when (this) {
  CalibrationFailReason.ANGLE_JUMP -> EssentialDeckFailure.UNSTABLE
  CalibrationFailReason.NO_MOVE -> EssentialDeckFailure.NO_MOVE
  CalibrationFailReason.LOW_PITCH -> EssentialDeckFailure.TOO_SLOW
  CalibrationFailReason.HIGH_PITCH -> EssentialDeckFailure.TOO_FAST
  CalibrationFailReason.NO_REMOTE_PAIRED -> EssentialDeckFailure.NOT_FOUND
  CalibrationFailReason.REMOTE_IN_RECEIVER -> EssentialDeckFailure.IN_RECEIVER
  CalibrationFailReason.INV -> EssentialDeckFailure.INVALID
  // NONE arrives here only for a run whose status was not DONE, so it becomes UNKNOWN.
  CalibrationFailReason.NONE -> EssentialDeckFailure.UNKNOWN
}

/** Compact capture span map for the log, e.g. "A=3400ms, B=850ms". */
private fun Map<Int, Duration>.describe(): String =
  entries.joinToString { (index, span) -> "${if (index == 0) "A" else "B"}=${span.inWholeMilliseconds}ms" }

/**
 * Whether a legacy run's [status] is a fresh result: true without a [baseline], when progress was
 * seen during the run, or when the status differs from the baseline.
 */
internal fun isLegacyResultFresh(
  baseline: CalibrationData?,
  status: CalibrationData,
  seenOngoing: Boolean,
): Boolean = baseline == null || seenOngoing || status != baseline

/** Whether a run's [before]→[after] [CalibrationInfo] changed. A null list counts as changed. */
internal fun haveCalibrationInfosChanged(
  before: List<CalibrationInfo>?,
  after: List<CalibrationInfo>?,
): Boolean {
  // A missing list on either side is treated as changed, so freshF6LastStates falls back to the
  // current states instead of returning nothing.
  if (before == null || after == null) return true
  // List equality compares element by element in order, so a reordered list counts as changed.
  return before != after
}

/**
 * Attributes the post-run pitch correction to the single calibrated deck when exactly one
 * [CalibrationInfo] entry changed and its correction is finite, non-zero and at most 10 in
 * magnitude; otherwise returns an empty map.
 */
internal fun attributeCorrections(
  before: List<CalibrationInfo>?,
  after: List<CalibrationInfo>?,
  calibratedDecks: Set<DeckId>,
): Map<DeckId, Float> {
  // Zero calibrated decks or two of them leave no single target, so no correction is attributed.
  val deck = calibratedDecks.singleOrNull() ?: return emptyMap()
  // Lists of different sizes cannot be matched index by index, so nothing is attributed.
  if (before == null || after == null || before.size != after.size) return emptyMap()
  // Entries are compared by position, so with two entries where only the second differs, changed
  // holds that second entry.
  val changed = after.filterIndexed { i, info -> info != before[i] }
  // When several entries changed, the correction cannot be tied to one deck.
  val correction = changed.singleOrNull() ?: return emptyMap()
  val pitch = correction.relativePitchComp
  // A pitch of 0.25 maps to the deck. A value of 12, 0, NaN or infinity yields an empty map.
  return if (pitch.isFinite() && pitch != 0f && abs(pitch) <= 10f) mapOf(deck to pitch) else emptyMap()
}
