/*
 * Polls an Essential receiver once per tick and turns its raw reads into the left and right remote
 * states. fetchRemoteStates reads battery, cached settings and four presence bits, then lets the
 * caller drop the tick on a bad presence read. It then builds connected states for the two
 * physical slots, and paired-only states for decks that no connected remote claims. The previous
 * tick's states feed both builders and the missing-remote grace step, and the result is placed
 * back into physical slots.
 */
package com.veltanix.manager.features.essential_usb

import com.veltanix.manager.features.essential_actions.getBatteryInfo
import com.veltanix.manager.features.essential_actions.getConnectedRemoteInfo
import com.veltanix.manager.features.essential_actions.getPairedRemoteInfo
import com.veltanix.manager.features.essential_actions.getRemoteCalibrationOffset
import com.veltanix.manager.features.essential_actions.getRemoteRadioData
import com.veltanix.sdk.product.essential.DeckId
import com.veltanix.sdk.product.essential.EssentialReceiver

class EssentialUsbService {

    /**
     * Query the four presence bits independently, then build the connected and paired lists
     * from the same snapshot.
     *
     * [holdsFailedPresenceRead] receives whether all four presence reads succeeded without a
     * misread; when it returns true this tick is skipped and null is returned.
     */
    private suspend fun fetchRemoteStates(
        receiver: EssentialReceiver?,
        oldLeft: EssentialRemoteState?,
        oldRight: EssentialRemoteState?,
        holdsFailedPresenceRead: (Boolean) -> Boolean,
    ): Pair<EssentialRemoteState?, EssentialRemoteState?>? {
        // With no receiver both slots come back empty and the callback is never called, so this
        // case is never held back.
        if (receiver == null) return Pair(null, null)

        val batteryInfo = getBatteryInfo(receiver).getOrNull()
        val cachedSettings = getCachedRemoteSettings(receiver)

        val presenceResults = arrayOf(
            getConnectedRemoteInfo(receiver, DeckId.A),
            getConnectedRemoteInfo(receiver, DeckId.B),
            getPairedRemoteInfo(receiver, DeckId.A),
            getPairedRemoteInfo(receiver, DeckId.B),
        )
        // A read counts as good only if it succeeded and isMisread rejects its value; when the
        // caller answers true, the tick ends before any radio or offset reads are made.
        val allReadsOk = presenceResults.all { it.isSuccess && !isMisread(it.getOrNull()) }
        if (holdsFailedPresenceRead(allReadsOk)) return null

        // Indices follow the array order above: 0 and 1 are the connected reads for A and B, and 2
        // and 3 are the paired reads. A failed read that the caller let through becomes null here.
        val presenceA = presenceResults[0].getOrNull()
        val presenceB = presenceResults[1].getOrNull()
        val pairedPresence = mapOf(
            DeckId.A to presenceResults[2].getOrNull(),
            DeckId.B to presenceResults[3].getOrNull(),
        )

        // The merged map always holds both keys, and a failed read maps its deck to null rather
        // than dropping the key.
        val radioByDeck = getRemoteRadioData(receiver, DeckId.A).getOrNull()
            .let { a -> mapOf(DeckId.A to a) } + (getRemoteRadioData(receiver, DeckId.B).getOrNull()
            .let { b -> mapOf(DeckId.B to b) })
        // Built the same way, so a failed offset read leaves that deck mapped to null.
        val runningOffsetByDeck = getRemoteCalibrationOffset(receiver, DeckId.A).getOrNull()?.offsetRunning
            .let { a -> mapOf(DeckId.A to a) } + (getRemoteCalibrationOffset(receiver, DeckId.B).getOrNull()?.offsetRunning
            .let { b -> mapOf(DeckId.B to b) })
        val oldStates = listOfNotNull(oldLeft, oldRight)

        // Previous state of the remote on the given deck, if any.
        fun oldStateFor(id: DeckId) = oldStates.firstOrNull { it.deck == id }

        val physA = presenceA
        val physB = presenceB
        // By default the left slot is tied to deck A and the right slot to deck B, with battery
        // data taken for that same deck.
        val physicalRemotes = listOf(
            ConnectedRemoteSlot(
                position = EssentialRemotePosition.LEFT,
                defaultDeckId = DeckId.A,
                physicalPresence = physA,
                batteryState = batteryInfo.stateFor(DeckId.A),
                batteryLevel = batteryInfo.levelFor(DeckId.A),
            ),
            ConnectedRemoteSlot(
                position = EssentialRemotePosition.RIGHT,
                defaultDeckId = DeckId.B,
                physicalPresence = physB,
                batteryState = batteryInfo.stateFor(DeckId.B),
                batteryLevel = batteryInfo.levelFor(DeckId.B),
            ),
        )
        // Resolve unpaired decks by physical side; otherwise the slot keeps its default deck.
        val unpairedByPosition = unpairedDeckIds(physicalRemotes, pairedPresence)
        val connectedCandidates = buildList {
            for (slot in physicalRemotes) {
                // A slot listed by unpairedDeckIds takes that deck instead of its default, and a
                // null from createConnectedRemoteState leaves the slot out.
                val deckId = unpairedByPosition[slot.position] ?: slot.defaultDeckId
                createConnectedRemoteState(
                    slot = slot,
                    deckId = deckId,
                    presenceByDeck = pairedPresence,
                    cachedSettings = cachedSettings,
                    oldRemoteStateLookup = { id -> oldStateFor(id) },
                )?.let(::add)
            }
        }

        // Decks already claimed by a connected candidate are skipped, so each deck yields at most
        // one state. For example, if only the left slot produced a connected remote on A, only B
        // is tried here.
        val pairedCandidates = listOf(DeckId.A, DeckId.B)
            .filter { deckId -> connectedCandidates.none { it.state.deck == deckId } }
            .mapNotNull { deckId ->
                createPairedRemoteState(
                    deckId = deckId,
                    remoteInfo = pairedPresence[deckId],
                    radioData = radioByDeck[deckId],
                    settings = settingsFor(cachedSettings, deckId),
                    runningOffset = runningOffsetByDeck[deckId],
                    oldState = oldStateFor(deckId),
                )
            }

        // Grace is applied to the combined list with the old states before the states are placed
        // into physical slots.
        return placeIntoPhysicalSlots(withMissingRemoteGrace(connectedCandidates + pairedCandidates, oldStates))
    }
}
