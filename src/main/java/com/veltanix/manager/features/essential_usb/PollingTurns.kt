/*
 * Runs poll work one caller at a time: request queues a Turn and suspends, while a separate
 * drainer calls runNext to run queued turns in arrival order. Each Turn holds two deferreds shared
 * by both sides: started decides whether the caller or the drainer owns it, and result carries the
 * value, null or failure back. A caller that times out first gets null and its turn is skipped
 * later, and a cancelled caller cancels result, which cuts off a poll already running.
 */
package com.veltanix.manager.features.essential_usb

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.coroutineContext
import kotlin.time.Duration

/**
 * Each poll caller gets its own [Turn]: a slot on a queue the drainer works from front to back,
 * and an answer the drainer posts back when it gets there.
 */
class PollingTurns {
    /**
     * Unbounded, so enqueuing never waits for room, and the drainer takes turns first in, first
     * out.
     */
    private val pending = Channel<Turn<*>>(Channel.UNLIMITED)

    /**
     * Queues [block] for a later [runNext], waits for it to take its turn, and returns the value
     * it produced, or null when it was abandoned: it either was not started within
     * [startTimeout], or answered null itself. Once a turn has started, its result is always
     * awaited. A cancelled caller abandons the turn rather than letting it run unattended.
     */
    suspend fun <T> request(startTimeout: Duration, block: suspend () -> T?): T? {
        val turn = Turn(block)
        pending.trySend(turn)
        return try {
            // Whether or not the wait timed out, the turn is taken back below unless the
            // drainer already started it.
            withTimeoutOrNull(startTimeout) { turn.started.await() }
            // Example: with a 2s startTimeout and the drainer arriving after 3s, started is
            // cancelled here, null is returned, and runNext later discards the turn.
            if (turn.giveUpUnlessStarted()) null else turn.result.await()
        } finally {
            // Also runs after a normal answer, where cancelling the completed deferreds has no
            // effect; it matters when the caller is cancelled while awaiting result, which makes
            // the handler in run cancel the poll.
            turn.giveUp()
        }
    }

    /**
     * Runs whatever is already queued, in order, until one turn has actually run or the queue is
     * empty, and returns without waiting for more. Turns abandoned before their start was
     * claimed are discarded unrun - their callers already gave up on them.
     */
    suspend fun runNext() {
        while (true) {
            // tryReceive never suspends, so an empty queue ends this drain at once.
            val turn = pending.tryReceive().getOrNull() ?: return
            // False means the turn was abandoned unrun, so the loop moves on to the next queued
            // one.
            if (turn.run()) return
        }
    }

    private class Turn<T>(val block: suspend () -> T) {
        // The handoff with the drainer: the drainer claims the turn by completing [started];
        // the caller claims it back by cancelling [started]. Only one of the two succeeds.
        val started = CompletableDeferred<Unit>()
        /**
         * Null here means the poll answered null or was cut short; a poll failure is rethrown to
         * request by await.
         */
        val result = CompletableDeferred<T?>()

        /**
         * The caller's side of the handoff. Cancelling [started] closes the race with the
         * drainer completing it: only one of the two succeeds. Returns true when the turn had
         * not started. A turn the drainer already claimed stays alive, so the waiting on
         * [result] in [request] right after this is never skipped for it.
         */
        fun giveUpUnlessStarted(): Boolean {
            started.cancel()
            return started.isCancelled
        }

        /**
         * Cancels both the start and the result; a poll still running is cut off through
         * [result].
         */
        fun giveUp() {
            started.cancel()
            result.cancel()
        }

        /**
         * Runs the poll, answers its caller, and tells whether the turn was run at all (false
         * when it was abandoned before this started).
         */
        suspend fun run(): Boolean {
            if (!started.complete(Unit)) return false // abandoned by its caller already
            try {
                val value = coroutineScope {
                    // The poll is cut off as soon as [result] is abandoned.
                    val poll = async { block() }
                    // Fires as soon as result completes; before the poll ends that can only happen
                    // through giveUp cancelling it.
                    val dispose = result.invokeOnCompletion { poll.cancel() }
                    try {
                        poll.await()
                    } finally {
                        // Removes the handler once the poll is over, so the later completion of
                        // result does not fire it.
                        dispose.dispose()
                    }
                }
                // Has no effect if the caller already cancelled result.
                result.complete(value)
            } catch (stopped: CancellationException) {
                // A cancelled result ignores this; otherwise the caller sees the cut-short poll as
                // null.
                result.complete(null)
                // Only this turn being cut short keeps the drainer running; the drainer itself
                // being cancelled ends the drain here.
                coroutineContext.ensureActive()
            } catch (failure: Throwable) {
                // A real failure is handed to the caller.
                result.completeExceptionally(failure)
            }
            return true
        }
    }
}
