/*
 * PollingTurns queues each request call as a turn, and the caller suspends until a runNext call
 * runs its block. The turn then hands back the block's result, null if the timeout passes first,
 * or the block's exception. runTest uses virtual time, so the one-second timeouts and the
 * ten-second delay pass without real waiting.
 */
package com.veltanix.manager.features.essential_usb

import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PollingTurnsTest {
    /**
     * Each test gets a new turn queue and a new record of the blocks that ran.
     */
    private val turns = PollingTurns()
    private val ran = mutableListOf<Int>()

    @Test
    fun eachRunNextRunsOneQueuedTurnInArrivalOrder() = runTest {
        val first = async { turns.request(1.seconds) { ran += 1; "a" } }
        val second = async { turns.request(1.seconds) { ran += 2; "b" } }
        // Both async callers queue their turns here, first before second. Before this, neither has
        // started.
        runCurrent()
        // One runNext serves only the oldest turn, so the second caller stays suspended.
        turns.runNext()
        assertEquals(listOf(1), ran)
        assertEquals("a", first.await())
        turns.runNext()
        assertEquals("b", second.await())
        assertEquals(listOf(1, 2), ran)
    }

    @Test
    fun aCallerNotServedInTimeGetsNullAndItsTurnIsSkipped() = runTest {
        val late = async { turns.request(1.seconds) { ran += 1; 1 } }
        // Virtual time moves past the one-second limit, so the caller gets null and its block
        // never runs.
        advanceTimeBy(2.seconds)
        assertNull(late.await())
        val next = async { turns.request(1.seconds) { ran += 2; 2 } }
        runCurrent()
        // The expired turn is skipped, so this runNext serves the later caller, and ran holds only
        // 2.
        turns.runNext()
        assertEquals(2, next.await())
        assertEquals(listOf(2), ran)
    }

    @Test
    fun aFailureReachesItsCallerAndACancelledCallerCutsItsPollOff() = runTest {
        // runCatching lets the test read the exception that the block threw, as it reaches the
        // caller.
        val failing = async { runCatching { turns.request(1.seconds) { error("boom") } } }
        runCurrent()
        turns.runNext()
        assertEquals("boom", failing.await().exceptionOrNull()?.message)

        val caller = launch { turns.request(1.seconds) { delay(10.seconds); ran += 1 } }
        runCurrent()
        // The drainer starts running the caller's block, which is now suspended in its ten-second
        // delay.
        val drainer = launch { turns.runNext() }
        runCurrent()
        // Cancelling the caller cuts off the running block. runNext then returns normally: the
        // drainer is completed but not cancelled, and ran stays empty.
        caller.cancel()
        runCurrent()
        assertTrue(drainer.isCompleted)
        advanceUntilIdle()
        assertFalse(drainer.isCancelled)
        assertEquals(emptyList<Int>(), ran)
    }
}
