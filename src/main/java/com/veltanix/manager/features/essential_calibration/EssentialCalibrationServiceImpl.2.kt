/*
 * Turns calibration register snapshots for decks A and B into per-deck verdicts, error codes and
 * pitch corrections. The F6 path compares each deck's last state with a snapshot taken before the
 * run and with the capture spans measured during it, using freshF6LastStates. Its result then
 * feeds f6DeckVerdicts and f6ErrorCode. The legacy path reads one whole-run status plus per-deck
 * fail reasons. hasCapturedOutsideRun and spunOutsideRun flag activity on decks that were not
 * requested, and the private builders supply the Failure values and log strings.
 */
package com.veltanix.manager.features.essential_calibration

import com.veltanix.manager.product.phaseessential.resources.PhaseEssentialRes
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_error_default_detail
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_error_during
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_error_no_capture
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_error_no_capture_detail
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_error_not_started
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_error_not_started_detail
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_error_restarted
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_error_restarted_detail
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_error_timeout
import com.veltanix.manager.product.phaseessential.resources.essential_settings_calibration_error_timeout_detail
import com.veltanix.sdk.product.essential.DeckId
import com.veltanix.sdk.product.essential.parsers.CalibrationData
import com.veltanix.sdk.product.essential.parsers.CalibrationDataF6
import com.veltanix.sdk.product.essential.parsers.CalibrationFailReason
import com.veltanix.sdk.product.essential.parsers.CalibrationInfo
import com.veltanix.sdk.product.essential.parsers.CalibrationStatus
import com.veltanix.sdk.product.essential.parsers.ScaleCalibrationState
import kotlin.math.abs
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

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
  val activityVisibleInStatus = (captureSpans.keys + running).any { it !in focus }
  return activityVisibleInStatus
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
