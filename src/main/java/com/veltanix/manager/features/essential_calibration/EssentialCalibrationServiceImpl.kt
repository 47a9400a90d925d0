/*
 * Runs a remote calibration on an Essential receiver and reports whether it worked. It reads the
 * receiver's calibration infos, sends START, polls a status register during a fixed window, then
 * judges the outcome, and it sends START again while the result is still undecided. runCalibration
 * picks one of two CalibrationRun subclasses, depending on which status register the receiver
 * reports. runAttempts then drives that run in a fixed order: readBaseline, then poll and
 * closeAttempt for each attempt, then giveUp. The run keeps the status from before START and the
 * latest status, so a result left over from an earlier calibration is not taken as new.
 */
package com.veltanix.manager.features.essential_calibration

import com.veltanix.logger.Logger
import com.veltanix.manager.features.essential_actions.getRemoteCalibrationInfos
import com.veltanix.manager.features.essential_actions.getRemoteCalibrationStatus
import com.veltanix.manager.features.essential_actions.getRemoteCalibrationStatusF6
import com.veltanix.manager.features.essential_actions.startRemoteCalibration
import com.veltanix.manager.product.phaseessential.resources.PhaseEssentialRes
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_error_start
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_error_start_detail
import com.veltanix.sdk.product.essential.DeckId
import com.veltanix.sdk.product.essential.EssentialReceiver
import com.veltanix.sdk.product.essential.parsers.CalibrationData
import com.veltanix.sdk.product.essential.parsers.CalibrationDataF6
import com.veltanix.sdk.product.essential.parsers.CalibrationFailReason
import com.veltanix.sdk.product.essential.parsers.CalibrationInfo
import com.veltanix.sdk.product.essential.parsers.CalibrationStatus
import kotlinx.coroutines.delay
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource

internal class EssentialCalibrationServiceImpl : EssentialCalibrationService {

    override suspend fun runCalibration(
        receiver: EssentialReceiver,
        usesF6CalibrationStatus: Boolean,
        decks: Set<DeckId>,
        onProgress: (Map<DeckId, EssentialDeckProgress>) -> Unit,
    ): CalibrationResult {
        // The decks are sorted so the logged order does not depend on how the set iterates.
        Logger.info("Essential calibration requested for decks ${decks.sorted().joinToString { it.name }}")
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
            startRemoteCalibration(receiver).onFailure { throwable ->
                Logger.error("Failed to start Essential calibration", throwable)
                return CalibrationResult.Failure(
                    message = PhaseEssentialRes.string.essential_settings_calibration_error_start,
                    details = listOf(PhaseEssentialRes.string.essential_settings_calibration_error_start_detail),
                    analyticsErrorCode = "start_error",
                )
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
        getRemoteCalibrationInfos(this)
            .onSuccess { infos ->
                Logger.info("Essential calibration infos $moment: ${infos.joinToString { describe(it) }}")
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

        override suspend fun read() = getRemoteCalibrationStatusF6(receiver)

        override fun summary(status: CalibrationDataF6) = describe(status)

        override fun record(status: CalibrationDataF6, at: Duration) {
            captureSpans.record(status, at)
        }

        override fun progress(status: CalibrationDataF6): Map<DeckId, EssentialDeckProgress> {
            // Decks are matched by registerIndex. A running deck takes precedence over a finished
            // one, so a deck that spins again after a finished span shows RUNNING.
            val running = runningDecks(status)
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
            if (runningDecksOf(status, decks).isNotEmpty()) return null
            val finished = captureSpans.finished
            if (finished.isNotEmpty()) {
                Logger.info("Essential calibration F6 capture spans: ${describe(finished)}")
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
            val failure = if (latest?.let { runningDecksOf(it, decks) }.isNullOrEmpty()) {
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

        override suspend fun read() = getRemoteCalibrationStatus(receiver)

        override fun summary(status: CalibrationData) = describe(status)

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
                    analyticsErrorCode = status.failReasons.toAnalyticsErrorCode(),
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
