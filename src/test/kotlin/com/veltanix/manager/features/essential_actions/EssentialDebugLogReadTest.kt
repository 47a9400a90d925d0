/*
 * Builds little-endian debug-log zones by hand and checks parseDebugLog, the counters read from
 * the zone's head, and the rule that decides whether the rest of the zone is read.
 */
package com.veltanix.manager.features.essential_actions

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EssentialDebugLogReadTest {
    /** Head (overall, count, session) then entries [source, values, type, 0] + LE words. */
    private fun zone(count: Int, vararg entries: IntArray) =
        ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN).putInt(7).putInt(count).putInt(3).position(28).apply {
            // Each entry is written as a source byte, a byte holding the number of words (e.size -
            // 2), a type byte and a zero byte, then its words. For example, [1, 5, -1] gives
            // source 1, type 5 and one word, which reads back unsigned as 0xFFFFFFFF.
            entries.forEach { e -> put(e[0].toByte()).put((e.size - 2).toByte()).put(e[1].toByte()).put(0); e.drop(2).forEach { putInt(it) } }
        }.array()

    @Test
    fun entriesAreReadUpToTheHeadCountAndStopAtATruncatedOne() {
        // The head count is 2, so the third entry is never read, even though its bytes are
        // present.
        val log = zone(2, intArrayOf(1, 5, -1), intArrayOf(2, 9), intArrayOf(3, 4)).parseDebugLog()
        assertEquals(listOf(7L, 2L, 3L), listOf(log.overallLogCount, log.logCountSinceLastErase, log.sessionId))
        assertEquals(listOf(DebugLogEntry(5, 1, listOf(0xFFFFFFFFL)), DebugLogEntry(9, 2, emptyList())), log.entries)
        // Cut to 48 bytes, the zone holds the 28-byte head and the first entry (4 + 4 bytes,
        // ending at 36). The second entry needs 4 + 7 × 4 = 32 more bytes, which would end at 68,
        // so only one entry is read.
        assertEquals(1, zone(5, intArrayOf(1, 5), intArrayOf(1, 6, 1, 2, 3, 4, 5, 6, 7)).copyOf(48).parseDebugLog().entries.size)
    }

    @Test
    fun countersDecideWhetherTheRestOfTheZoneIsRead() {
        val counters = zone(2).parseDebugLogCounters()
        assertEquals(DebugLogCounters(7, 2), counters)
        assertTrue(counters.holdsNewEntries(null))
        assertFalse(counters.holdsNewEntries(DebugLogCounters(7, 2)))
        assertFalse(DebugLogCounters(8, 0).holdsNewEntries(counters))
        assertEquals(listOf(WordChunk(15, 24), WordChunk(39, 24), WordChunk(63, 22)), debugRestChunks())
    }
}
