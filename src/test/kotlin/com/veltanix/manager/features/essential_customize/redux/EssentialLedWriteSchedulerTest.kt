/*
 * Runs an EssentialLedWriteScheduler with String targets and Int values on the test dispatcher's
 * virtual clock. It records each write as target, value and time, each save time, and each map
 * handed to onSaved. Every test builds its scheduler with scheduler(), requests values, advances
 * virtual time, then compares those three lists.
 */
package com.veltanix.manager.features.essential_customize.redux

import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Test

/** The write rules on virtual time: targets a, b, c; 100 ms apart, 1 s after a failure, save after 3 s idle (10 s dragging). */
class EssentialLedWriteSchedulerTest {
    private val writes = mutableListOf<String>()
    private val saves = mutableListOf<Long>()
    private val saved = mutableListOf<Map<String, Int>>()
    private var saveOk = true

    /**
     * A write succeeds only for a value of at least 0, so a negative value stands for a failed
     * write. A save returns saveOk, so a test can make the next save fail. The run loop is
     * launched in backgroundScope, so runTest cancels it when the test ends.
     */
    private fun TestScope.scheduler() = EssentialLedWriteScheduler<String, Int>(
        listOf("a", "b", "c"), 100.milliseconds, 1.seconds, 3.seconds, 10.seconds,
        write = { k, v -> writes += "$k$v@${testScheduler.currentTime}"; v >= 0 },
        save = { saves += testScheduler.currentTime; saveOk },
        onSaved = { saved += it },
        timeSource = testScheduler.timeSource,
    ).also { s -> backgroundScope.launch { s.run() } }

    @Test
    fun writesAreSpacedVisitTargetsRoundRobinAndKeepOnlyTheNewestValue() = runTest {
        val s = scheduler()
        s.request("a", 1)
        s.request("b", 1)
        runCurrent()
        s.request("a", 2)
        s.request("a", 3)
        advanceTimeBy(1.seconds)
        // Trace: a1 is written at 0 and b1 at 100. a then holds 2, which 3 replaces before a's
        // next turn, so a3 is written at 200 and 2 is never written.
        assertEquals(listOf("a1@0", "b1@100", "a3@200"), writes)
    }

    @Test
    fun aFailedWriteBacksOffAndSavingFollowsIdleOnlyWithWrittenValues() = runTest {
        val s = scheduler()
        s.request("a", -1)
        s.request("b", 1)
        advanceTimeBy(2900.milliseconds)
        // a-1 fails at 0, so the next write waits 1 s and b1 goes out at 1000. At 2900 the 3 s
        // idle since 1000 has not yet passed, so no save has happened.
        assertEquals(listOf("a-1@0", "b1@1000"), writes)
        assertEquals(emptyList<Long>(), saves)
        advanceTimeBy(200.milliseconds)
        assertEquals(listOf(3000L), saves)
        // The saved map holds only b, because a's only write failed.
        assertEquals(listOf(mapOf("b" to 1)), saved)
    }

    @Test
    fun draggingHoldsTheSaveLongerAFailedSaveIsRetriedOnRequest() = runTest {
        val s = scheduler()
        s.setDragging(true)
        s.request("c", 1)
        advanceTimeBy(9.seconds)
        assertEquals(emptyList<Long>(), saves)
        saveOk = false
        advanceTimeBy(2.seconds)
        // While dragging, the idle wait is 10 s, so c1 written at 0 leads to a save at 10 000 ms.
        // That save fails because saveOk is false.
        assertEquals(listOf(10_000L), saves)
        saveOk = true
        s.requestSave()
        s.awaitIdle()
        // The failed save at 10 s is retried by requestSave at 11 s. Only that second save reaches
        // onSaved.
        assertEquals(listOf(10_000L, 11_000L), saves)
        assertEquals(listOf(mapOf("c" to 1)), saved)
    }
}
