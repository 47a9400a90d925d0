/*
 * Tracks the receivers connected over USB and turns each receiver's remote reports into a steady
 * left/right pair of remotes. Connected receivers are published as a state flow, and discovery
 * events as a shared flow that drops its oldest entries once 64 are waiting. On each report,
 * candidates first go through withMissingRemoteGrace, which keeps a remote that briefly vanished
 * for up to six seconds using per-deck timers. They then go through placeIntoPhysicalSlots, which
 * fills each side with at most one remote and never sets two remotes paired to the same deck side
 * by side. Battery and settings helpers map deck A to the first value and deck B to the second.
 */
package com.veltanix.manager.features.essential_usb

import android.annotation.SuppressLint
import android.content.Context
import androidx.compose.ui.graphics.Color
import com.veltanix.sdk.product.essential.DeckId
import com.veltanix.sdk.product.essential.EssentialReceiver
import com.veltanix.sdk.product.essential.parsers.BatteryInfo
import com.veltanix.sdk.product.essential.parsers.BatteryState
import com.veltanix.sdk.product.essential.parsers.RemoteInfoDescriptor
import com.veltanix.sdk.product.essential.parsers.RemoteSettings
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

@SuppressLint("MissingPermission")
@Singleton
class EssentialUsbService @Inject constructor(
    @param:ApplicationContext private val context: Context
) {
    private val usbConnectivity = TouchLabsUsbConnectivity(context)
    /**
     * This is a getter, not a stored value, so each use asks the connectivity helper for its
     * manager again.
     */
    private val usbManager get() = usbConnectivity.getManager()

    private var azaleaLedMirror: EssentialAzaleaLedMirror? = null
    private var azaleaLedMirrorEdgeMode: EssentialAzaleaLedMirror.EdgeMode? = null

    private val _connectedReceivers = MutableStateFlow<List<EssentialReceiver>>(emptyList())

    /**
     * Emitting never suspends: when collectors fall more than 64 events behind, the oldest
     * buffered events are discarded.
     */
    private val _discoveryEvents =
        MutableSharedFlow<EssentialDiscoveryEvent>(
            extraBufferCapacity = 64,
            onBufferOverflow = BufferOverflow.DROP_OLDEST
        )

    private var usbAttachedListener: ((String, EssentialReceiver) -> Unit)? = null
    private var usbDetachedListener: ((String, EssentialReceiver, EssentialReceiver?) -> Unit)? = null

    /**
     * Records when each deck's remote first went missing. shouldKeepMissingRemote fills it, and an
     * entry is cleared once that deck's remote is present again or has moved to another deck.
     */
    private val missingRemoteSinceByDeck = mutableMapOf<DeckId, TimeMark>()
    private var cachedRemoteSettingsReceiver: EssentialReceiver? = null
    private var cachedRemoteSettings: Pair<RemoteSettings, RemoteSettings>? = null
    private var nextRemoteSettingsRefreshAtMs = 0L
    private val remoteLedOverlay = EssentialLedColorOverlay<EssentialReceiver, DeckId, List<Color>>()
    private val usbLedOverlay = EssentialLedColorOverlay<EssentialReceiver, Unit, Color>()

    val connectedReceivers: StateFlow<List<EssentialReceiver>> = _connectedReceivers.asStateFlow()
    val discoveryEvents: Flow<EssentialDiscoveryEvent> = _discoveryEvents.asSharedFlow()

    private data class GracedRemotePair(
        val pair: Pair<EssentialRemoteState?, EssentialRemoteState?>,
        val hadCurrentA: Boolean,
        val hadCurrentB: Boolean,
    )

    private data class RemoteStateCandidate(
        val state: EssentialRemoteState,
        val isInPhysicalSlot: Boolean,
    )

    private fun placeIntoPhysicalSlots(
        candidates: List<RemoteStateCandidate>,
    ): Pair<EssentialRemoteState?, EssentialRemoteState?> {
        // A LEFT candidate sitting in a physical slot wins; otherwise any LEFT candidate is taken.
        val left = candidates.firstOrNull { it.isInPhysicalSlot && it.state.position == EssentialRemotePosition.LEFT }
            ?: candidates.firstOrNull { it.state.position == EssentialRemotePosition.LEFT }
        val leftDeckId = left?.state?.let(::pairedDeck)

        // Uses the same preference for RIGHT, but skips a remote paired to the deck already
        // claimed by the left one. For example, if the left remote is paired to deck A, a RIGHT
        // remote also paired to A is rejected, and right stays empty unless another candidate
        // fits.
        val right = candidates.firstOrNull {
            it.isInPhysicalSlot &&
                it.state.position == EssentialRemotePosition.RIGHT &&
                !conflictsWithPairedDeck(it, leftDeckId)
        } ?: candidates.firstOrNull {
            it.state.position == EssentialRemotePosition.RIGHT &&
                !conflictsWithPairedDeck(it, leftDeckId)
        }

        // Leftovers exclude the chosen remotes and any remote paired to a deck they already hold,
        // so a deck never appears twice through the fallback.
        val consumed = listOfNotNull(left, right)
        val consumedDeckIds = consumed.mapNotNull { pairedDeck(it.state) }.toSet()
        val overflows = candidates
            .filterNot { it in consumed }
            .filterNot { pairedDeck(it.state)?.let(consumedDeckIds::contains) == true }
        // An empty side is filled from the leftovers, with the remote's position rewritten to
        // match that side.
        val leftState = left?.state ?: overflows.firstOrNull()?.state?.copy(position = EssentialRemotePosition.LEFT)
        val rightState = right?.state ?: overflows
            .firstOrNull { !conflictsWithPairedDeck(it, leftState?.let(::pairedDeck)) }
            ?.state
            ?.copy(position = EssentialRemotePosition.RIGHT)

        return leftState to rightState
    }

    /**
     * Only a paired remote claims its deck, so an unpaired one never conflicts with another
     * remote.
     */
    private fun pairedDeck(state: EssentialRemoteState): DeckId? = if (state.isPaired) state.deck else null

    private fun conflictsWithPairedDeck(
        candidate: RemoteStateCandidate,
        deckId: DeckId?,
    ): Boolean = deckId != null && pairedDeck(candidate.state) == deckId

    // Keeps a remote that dropped out of the current report for a short grace period,
    // unless it has shown up on another deck in the meantime.
    private fun withMissingRemoteGrace(
        candidates: List<RemoteStateCandidate>,
        oldStates: List<EssentialRemoteState>,
    ): List<RemoteStateCandidate> {
        val oldStatesByDeck = oldStates.associateBy { it.deck }
        val candidatesByDeck = candidates.associateBy { it.state.deck }
        // Covers decks from both the previous and the current report. Timers for decks absent from
        // both are pruned, so the map stays bounded by the decks in play.
        val deckIds = oldStatesByDeck.keys + candidatesByDeck.keys
        missingRemoteSinceByDeck.keys.removeAll { it !in deckIds }

        return deckIds.mapNotNull { deckId ->
            val candidate = candidatesByDeck[deckId]
            val oldState = oldStatesByDeck[deckId]
            val deckMovedToAnotherReceiver = oldState?.let { oldRemote ->
                hasCurrentCandidateOnAnotherDeck(
                    state = oldRemote,
                    candidatesByDeck = candidatesByDeck,
                    deckId = deckId,
                )
            } == true

            // The order matters. A present remote resets its timer. A remote that now shows up on
            // another deck is dropped at once. Only then does the grace check start or consult a
            // timer.
            when {
                candidate?.state?.let(::hasRemotePresence) == true -> {
                    missingRemoteSinceByDeck.remove(deckId)
                    candidate
                }
                deckMovedToAnotherReceiver -> {
                    missingRemoteSinceByDeck.remove(deckId)
                    null
                }
                // Bridges only a remote that was present before and whose serial does not
                // contradict the current report, and only while its timer is within the grace
                // period.
                oldState != null &&
                    shouldBridgeMissingRemote(oldState, candidate?.state) &&
                    shouldKeepMissingRemote(deckId) -> {
                    // The substitute is never treated as physically slotted, so
                    // placeIntoPhysicalSlots prefers any real remote for that side.
                    RemoteStateCandidate(
                        state = asMissingRemoteGraceState(candidate?.state ?: oldState),
                        isInPhysicalSlot = false,
                    )
                }
                else -> candidate
            }
        }
    }

    private fun shouldBridgeMissingRemote(
        state: EssentialRemoteState,
        candidate: EssentialRemoteState?,
    ): Boolean =
        hasRemotePresence(state) && hasSameSerialNumberAs(state, candidate)

    private fun hasCurrentCandidateOnAnotherDeck(
        state: EssentialRemoteState,
        candidatesByDeck: Map<DeckId, RemoteStateCandidate>,
        deckId: DeckId,
    ): Boolean {
        val serialNumber = state.serialNumber ?: return false
        // Returns false when the old remote has no serial, because a move cannot be proven without
        // one.
        return candidatesByDeck.any { (candidateDeckId, candidate) ->
            candidateDeckId != deckId &&
                candidate.state.serialNumber == serialNumber &&
                hasRemotePresence(candidate.state)
        }
    }

    /**
     * An unknown serial on either side counts as a match; only two known, differing serials count
     * as different remotes.
     */
    private fun hasSameSerialNumberAs(
        state: EssentialRemoteState,
        candidate: EssentialRemoteState?,
    ): Boolean =
        candidate?.serialNumber == null ||
            state.serialNumber == null ||
            candidate.serialNumber == state.serialNumber

    private fun hasRemotePresence(state: EssentialRemoteState): Boolean =
        state.isDetectedByReceiver || state.isCalibrating || state.isDocked

    /**
     * The grace state is marked docked and calibrating, so hasRemotePresence is true for it. If it
     * is fed back as an old state, bridging continues until the timer runs out.
     */
    private fun asMissingRemoteGraceState(
        state: EssentialRemoteState,
    ): EssentialRemoteState =
        state.copy(
            isPaired = false,
            isDetectedByReceiver = false,
            isCalibrating = true,
            isDocked = true,
            canRead = false,
        )

    private fun shouldKeepMissingRemote(deckId: DeckId): Boolean {
        // The first miss starts the clock; later calls measure against that same mark using
        // monotonic time.
        val since = missingRemoteSinceByDeck.getOrPut(deckId) {
            TimeSource.Monotonic.markNow()
        }
        return since.elapsedNow() <= MISSING_REMOTE_GRACE_PERIOD
    }

    private fun validBatteryLevel(info: RemoteInfoDescriptor?): Float? {
        val battery = info?.battery
        if (battery == null || battery.state == BatteryState.UNKNOWN) return null
        // Scales a 0–100 reading to a fraction, so 85 becomes 0.85. A reading such as 150, an
        // unknown state or a missing battery gives null.
        return battery.level.takeIf { it in 0..100 }?.let { it / 100f }
    }

    private fun defaultPosition(deck: DeckId): EssentialRemotePosition =
        when (deck) {
            DeckId.A -> EssentialRemotePosition.LEFT
            DeckId.B -> EssentialRemotePosition.RIGHT
        }

    private fun settingsFor(
        pair: Pair<RemoteSettings, RemoteSettings>?,
        deckId: DeckId,
    ): RemoteSettings? = when (deckId) {
        DeckId.A -> pair?.first
        DeckId.B -> pair?.second
    }

    private fun levelFor(
        info: BatteryInfo?,
        deckId: DeckId,
    ): Float? {
        // With no info the state is null, which differs from UNKNOWN, so the missing level below
        // is what returns null.
        val state = stateFor(info, deckId)
        if (state == BatteryState.UNKNOWN) return null
        val level = when (deckId) {
            DeckId.A -> info?.levelA
            DeckId.B -> info?.levelB
        } ?: return null
        return level.takeIf { it in 0..100 }?.let { it / 100f }
    }

    private fun stateFor(
        info: BatteryInfo?,
        deckId: DeckId,
    ): BatteryState? = when (deckId) {
        DeckId.A -> info?.stateA
        DeckId.B -> info?.stateB
    }

    /**
     * Resets the cached settings together with the receiver they belong to, sets the refresh time
     * to zero, and empties both LED overlays in one step.
     */
    private fun clearPollingCaches() {
        cachedRemoteSettingsReceiver = null
        cachedRemoteSettings = null
        nextRemoteSettingsRefreshAtMs = 0L
        remoteLedOverlay.clear()
        usbLedOverlay.clear()
    }

    companion object {
        /**
         * Grace period for the missing-remote bridging that shouldKeepMissingRemote enforces.
         */
        private val MISSING_REMOTE_GRACE_PERIOD: Duration = 6.seconds
    }
}
