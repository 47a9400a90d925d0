/*
 * Reads a deck chip's debug log over the receiver's bulk module and parses it. It splits the read
 * into word-addressed chunks and logs each chunk's timing. debugLogOperation always reads the head
 * first and parses the counters from it. It reads the rest of the zone only when those counters
 * show new entries. The head and rest bytes are then joined and parsed into entries.
 */
package com.veltanix.manager.features.essential_actions

import com.veltanix.logger.Logger
import com.veltanix.sdk.product.essential.DeckId
import com.veltanix.sdk.product.essential.EssentialReceiver
import com.veltanix.sdk.product.operations.Operation
import kotlin.time.TimeSource

/** The remote nRF debug-log chip of the given deck. */
fun DeckId.remoteDebugLogChip(): DebugLogChip =
    if (this == DeckId.A) DebugLogChip.REMOTE_A_NRF else DebugLogChip.REMOTE_B_NRF

/**
 * Contiguous word ranges covering [count] words starting at [first], each at
 * most [maxWords] long.
 */
fun wordChunks(
    first: Int,
    count: Int,
    maxWords: Int,
): List<WordChunk> =
    (0 until count step maxWords).map { offset ->
        WordChunk(first + offset, minOf(maxWords, count - offset))
    }

/**
 * Runs [read] for [bytes] bytes at [wordOffset], logging the start, the elapsed
 * time and any failure, which is rethrown.
 */
fun <T> loggedChunk(
    label: String,
    wordOffset: Int,
    bytes: Int,
    read: () -> T,
): T {
    // The start line is logged before the mark is taken, so the time reported covers only the read
    // itself.
    Logger.info("$label: reading word $wordOffset ($bytes bytes)")
    val mark = TimeSource.Monotonic.markNow()
    try {
        return read().also {
            Logger.info("$label: word $wordOffset read in ${mark.elapsedNow().inWholeMilliseconds} ms")
        }
    } catch (e: Throwable) {
        // A failure is logged with its elapsed time and then rethrown unchanged, so callers see
        // the original exception.
        val elapsedMs = mark.elapsedNow().inWholeMilliseconds
        Logger.info("$label: word $wordOffset failed after $elapsedMs ms: ${e.message}")
        throw e
    }
}

/**
 * Reads [chunk] from [chip]'s debug zone with logging (see [loggedChunk]).
 * Fails if the payload is shorter than requested; a failed read propagates its
 * error out of the whole [debugLogOperation].
 */
private fun EssentialReceiver.readDebugChunk(
    chip: DebugLogChip,
    chunk: WordChunk,
): ByteArray {
    // Words are 4 bytes, so the head chunk of 12 words asks for 48 bytes.
    val byteCount = chunk.words * 4
    val payload =
        loggedChunk("Essential ${chip.name} debug log", wordOffset = chunk.offset, bytes = byteCount) {
            bulkModule
                .readConfigPacket(
                    chip.destination,
                    chip.zoneId,
                    chunk.offset,
                    byteCount,
                    2_000L,
                    0,
                ).map { bulkModule.extractPayload(it) }
                .getOrThrow()
        }

    if (payload.size < byteCount) {
        // The device returned fewer bytes than requested.
        error("Short debug read at word ${chunk.offset}: ${payload.size} of $byteCount bytes")
    }
    // A longer payload is trimmed to exactly byteCount, so each chunk that is joined starts at the
    // byte its word offset implies.
    return payload.copyOf(byteCount)
}

/**
 * Reads one chip's debug log. The head is read first; the rest of the zone is
 * only read when the counters hold entries newer than [lastSeen].
 */
fun EssentialReceiver.debugLogOperation(
    chip: DebugLogChip,
    lastSeen: DebugLogCounters?,
): Operation<EssentialReceiver, DebugLogRead> =
    bulkModule.withOpenedDeviceOperation("debugLog-${chip.name}") { _, _ ->
        runCatching {
            // The head spans words 3 to 14. Its first 8 bytes hold the counters, and its first 28
            // bytes form the zone head that parseDebugLog expects.
            val headBytes = readDebugChunk(chip, DEBUG_HEAD_CHUNK)
            val counters = headBytes.parseDebugLogCounters()
            val log =
                if (!counters.holdsNewEntries(lastSeen)) {
                    null
                } else {
                    // The head bytes come first, so the joined array keeps the 28-byte zone head
                    // at byte 0.
                    var bytes = headBytes
                    for (chunk in debugRestChunks()) {
                        bytes += readDebugChunk(chip, chunk)
                    }
                    bytes.parseDebugLog()
                }
            // Any exception thrown above, including a short read, ends up as a failed Result
            // through runCatching.
            DebugLogRead(counters, log)
        }
    }

/**
 * This reads little-endian, so bytes 01 02 00 00 give 0x0201 = 513.
 */
private fun ByteArray.uint32At(offset: Int): Long =
    (0 until 4).fold(0L) { acc, i -> acc or ((this[offset + i].toLong() and 0xFF) shl (8 * i)) }

/** Parses the debug counters: two little-endian `uint32`s at byte 0 and byte 4. */
fun ByteArray.parseDebugLogCounters(): DebugLogCounters {
    require(size >= 8) { "Debug counters too short: $size bytes" }
    return DebugLogCounters(
        overallLogCount = uint32At(0),
        logCountSinceLastErase = uint32At(4),
    )
}

/**
 * Parses a debug-zone read: a 28-byte head, then up to the head's entry count
 * of [DebugLogEntry]s. Each entry is a 4-byte header + `lenInts` × 4-byte
 * values. Parsing stops at the first entry that runs past the end of the data.
 */
fun ByteArray.parseDebugLog(): DebugLog {
    require(size >= 28) { "Debug zone too short: $size bytes" }
    val headerCount = uint32At(4)

    val entries = mutableListOf<DebugLogEntry>()
    var pos = 28
    // The head's count at byte 4 caps the number of entries, and the check on pos stops parsing
    // once fewer than 4 header bytes remain.
    while (entries.size < headerCount && pos + 4 <= size) {
        // Byte 1 of an entry header is its value count, byte 0 is its source and byte 2 is its
        // type. Byte 3 is not read.
        val lenInts = this[pos + 1].toInt() and 0xFF
        // For example, an entry at 28 with lenInts 2 ends at 28 + 4 + 8 = 40.
        val next = pos + 4 + lenInts * 4
        if (next > size) break
        entries +=
            DebugLogEntry(
                identifier = this[pos].toInt() and 0xFF,
                type = this[pos + 2].toInt() and 0xFF,
                words = List(lenInts) { i -> uint32At(pos + 4 + i * 4) },
            )
        pos = next
    }

    return DebugLog(
        overallLogCount = uint32At(0),
        logCountSinceLastErase = headerCount,
        sessionId = uint32At(8),
        entries = entries,
        registerHex = toHexString(),
    )
}

/** The head of the debug zone: 12 words starting at word 3. */
private val DEBUG_HEAD_CHUNK = WordChunk(3, 12)

/** Word chunks for the 70 words after the head, split into three near-equal packets. */
fun debugRestChunks(): List<WordChunk> {
    // The chunk size rounds up: (70 + 2) / 3 = 24. That gives chunks (15, 24), (39, 24) and (63,
    // 22), which end at word 84, right after the head's last word 14.
    val count = 70
    return wordChunks(15, count, (count + 3 - 1) / 3)
}
