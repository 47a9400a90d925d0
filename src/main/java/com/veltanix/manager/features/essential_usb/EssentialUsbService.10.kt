/*
 * Chooses decks for connected remotes that have no stored pairing, and derives receiver state from
 * device status reports. Deck assignment starts from the stored deck-to-remote map and reserves
 * the decks whose remote is connected now. It then walks the unpaired slots in list order, tries
 * weaker avoidance sets through deckAvoiding, and reserves each pick. The other helpers update an
 * EssentialReceiverState from a running-status report and decode packed version shorts.
 */
package com.veltanix.manager.features.essential_usb

import com.veltanix.sdk.product.essential.DeckId
import com.veltanix.sdk.product.essential.EssentialReceiver
import com.veltanix.sdk.product.essential.parsers.GeneralStatus
import com.veltanix.sdk.product.essential.parsers.RemoteInfoDescriptor
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/** Maximum time to wait for the receiver to settle after a transient disconnect. */
internal val receiverTransientDisconnectMaxSettleDelay = 5.toDuration(DurationUnit.SECONDS)

/** Short gap after the receiver reconnects from a transient disconnect. */
internal val receiverTransientDisconnectPostReconnectDelay = 250.toDuration(DurationUnit.MILLISECONDS)

/**
 * Assigns a deck to every slot whose reported serial number has no stored pairing in
 * [pairedInfos] (deck -> remote info). Slots without a serial number, or whose serial is
 * already paired to a deck, need no assignment and map to no entry.
 *
 * Decks that hold a paired remote, and decks whose paired remote is one of the connected
 * slots, are avoided where possible. The slot's default deck is used if it is free; otherwise
 * the first unused deck in enum order is selected. If every deck is taken, a deck that is not
 * reserved by a connected remote or an earlier assignment is used, and as a last resort the
 * slot's default deck. Each assigned deck is reserved for the following slots.
 */
internal fun List<ConnectedRemoteSlot>.unpairedDeckIds(
    pairedInfos: Map<DeckId, RemoteInfoDescriptor>,
): Map<EssentialRemotePosition, DeckId> {
    val reportedSerials = mapNotNull { it.remoteInfo.serialNumber() }.toSet()
    val pairedDecks = pairedInfos.filter { (_, info) -> info.serialNumber() != null }.keys
    // Starts as the decks whose paired remote is connected now. It grows during the loop, so slot
    // order decides which slot gets a contested deck.
    val reservedDecks = pairedInfos
        .filter { (_, info) -> info.serialNumber() in reportedSerials }
        .keys
        .toMutableSet()
    val needsUpdate = filter { slot -> needsUnpairedDeck(slot, pairedInfos) }

    val next = LinkedHashMap<EssentialRemotePosition, DeckId>()
    for (slot in needsUpdate) {
        // Prefer a deck that is neither paired nor reserved.
        val deckId = deckAvoiding(slot, pairedDecks + reservedDecks)
            // Otherwise reuse a paired deck whose remote is not connected, else the default deck.
            ?: deckAvoiding(slot, reservedDecks) ?: slot.defaultDeckId
        // Reserving the pick keeps later slots off it; two slots can share a deck only through the
        // final default-deck fallback.
        reservedDecks.add(deckId)
        next[slot.position] = deckId
    }
    return next
}

/** Whether [slot] reports a serial number that no deck in [pairedInfos] is paired with. */
private fun needsUnpairedDeck(
    slot: ConnectedRemoteSlot,
    pairedInfos: Map<DeckId, RemoteInfoDescriptor>,
): Boolean {
    val serial = slot.remoteInfo.serialNumber() ?: return false
    return pairedInfos.deckIdForSerial(serial) == null
}

/**
 * Returns the slot's default deck if it is not in decks, else the first DeckId entry outside
 * decks, or null when decks covers every entry.
 */
private fun deckAvoiding(slot: ConnectedRemoteSlot, decks: Set<DeckId>): DeckId? {
    val defaultDeckId = slot.defaultDeckId
    return if (defaultDeckId !in decks) {
        defaultDeckId
    } else {
        DeckId.entries.firstOrNull { it !in decks }
    }
}

/** The deck (if any) whose stored remote has serial number [serialNumber]. */
internal fun Map<DeckId, RemoteInfoDescriptor>.deckIdForSerial(serialNumber: String): DeckId? =
    entries.firstOrNull { (_, info) -> info.serialNumber() == serialNumber }?.key

/**
 * The nRF version recorded in this state, or null if there is no state or it belongs to an
 * executor other than [receiver].
 */
internal fun EssentialReceiverState?.radioVersionOf(receiver: EssentialReceiver): String? =
    this?.takeIf { it.executor === receiver }?.nrfVersion

/**
 * The DFU and bootloader flags are only ever cleared here, never set, and only when the status
 * confirms the MCU is running.
 */
internal fun EssentialReceiverState.withRunningStatus(
    status: EssentialReceiverMcuStatus,
    stmApplication: GeneralStatus,
    version: String,
): EssentialReceiverState =
    copy(
        stmVersion = version,
        // Warn when the application's software version is not a known one.
        showUnknownMcuWarning = stmApplication.softVersion.knownDescription() == null,
        dismissUnknownStmWarning = false,
        isInDfu = isInDfu && !status.isConfirmedRunning,
        isNrfInBootloader = isNrfInBootloader && !status.isConfirmedRunning,
        nrfVersion = status.nrfVersionOr(nrfVersion),
    )

internal fun versionFromDeviceShort(version: Short): String? {
    // The high byte is the major and the low byte the minor, so 0x0203 gives "2.3" and 0x0000
    // gives null.
    val major = (version.toInt() and 0xFF00) shr 8
    val minor = version.toInt() and 0x00FF
    return "$major.$minor".takeUnless { it == "0.0" }
}

/**
 * Tests bit 15, the sign bit of the Short, so any negative value returns true.
 */
internal fun Short.hasBootloaderVersionFlag(): Boolean = (toInt() and 0x8000) != 0
