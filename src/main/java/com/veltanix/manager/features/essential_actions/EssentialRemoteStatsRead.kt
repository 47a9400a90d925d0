/*
 * Reads a deck's remote statistics block as one bulk-module operation and parses it into a
 * RemoteStats value. The block is read in word chunks, each through readStatsChunk, which checks
 * the chunk's length and trims it. The payloads are joined in chunk order before parsing.
 */
package com.veltanix.manager.features.essential_actions

import com.veltanix.sdk.product.essential.DeckId
import com.veltanix.sdk.product.essential.EssentialReceiver
import com.veltanix.sdk.product.essential.parsers.RemoteStats
import com.veltanix.sdk.product.essential.parsers.parseRemoteStats
import com.veltanix.sdk.product.operations.Operation

/**
 * Reads one deck's remote statistics from an Essential receiver as a single
 * [RemoteStats] snapshot. The block is read chunk by chunk, concatenated and
 * parsed into one struct.
 *
 * [deck] A selects destination 6, B selects 10.
 */
fun EssentialReceiver.remoteStatsOperation(deck: DeckId): Operation<EssentialReceiver, RemoteStats> =
    bulkModule.withOpenedDeviceOperation("remoteStats-${deck.name}") { _, _ ->
        val destination = if (deck == DeckId.A) 6 else 10

        // A failed read, a short chunk or a parse error becomes a failed Result of the operation
        // instead of escaping it.
        runCatching {
            val label = "Essential remote ${deck.name} stats"

            // The fold starts from an empty array and appends each chunk in list order, so the
            // total is the sum of each chunk's words times 4.
            val data =
                remoteStatsChunks().fold(byteArrayOf()) { acc, chunk ->
                    acc + readStatsChunk(label, destination, chunk)
                }

            parseRemoteStats(data)
        }
    }

/** The word chunks that make up the remote stats block. */
fun remoteStatsChunks(): List<WordChunk> = wordChunks(37, 50, 25)

/**
 * Reads one word chunk via [loggedChunk] and returns the payload clamped to
 * the requested length.
 */
private fun EssentialReceiver.readStatsChunk(
    label: String,
    destination: Int,
    chunk: WordChunk,
): ByteArray {
    // Four bytes per word, so a 25-word chunk requests 100 bytes.
    val length = chunk.words * 4

    val data =
        loggedChunk(label, chunk.offset, length) {
            // getOrThrow rethrows a failed packet read, so loggedChunk's block ends with that
            // exception.
            bulkModule
                .readConfigPacket(destination, 7, chunk.offset, length, 2000L, 0)
                .map { bulkModule.extractPayload(it) }
                .getOrThrow()
        }

    // A payload shorter than requested fails. For example, 96 of 100 bytes throws
    // IllegalStateException.
    check(data.size >= length) {
        "Short stats read at word ${chunk.offset}: ${data.size} of $length bytes"
    }

    // A longer payload is cut to exactly the requested length, so every chunk adds a fixed number
    // of bytes to the joined block.
    return data.copyOf(length)
}
