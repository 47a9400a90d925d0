/*
 * Queues the latest LED value for each target and writes them one at a time through the write
 * callback, spacing writes by a minimum interval (a longer backoff after a failed write) and
 * visiting targets round-robin from the last one written. Callers only update one immutable
 * snapshot held in a MutableStateFlow, while run, a long-lived loop, suspends on that snapshot and
 * reacts to each change. Writes arm a save, which runs once activity has been idle long enough, or
 * at once if requested. After a successful save, onSaved receives the values written since the
 * previous save, and flush drains writes and saves without waiting. exitFlush, for app exit while
 * run is still going, asks run for an immediate save and waits until it is idle.
 */
package com.veltanix.manager.features.essential_customize.redux

import java.util.concurrent.CancellationException
import kotlin.time.ComparableTimeMark
import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull

class EssentialLedWriteScheduler<K : Any, V : Any>(
    private val targets: List<K>,
    private val minWriteInterval: Duration,
    private val failedWriteBackoff: Duration,
    private val saveIdle: Duration,
    private val dragSaveHoldLimit: Duration,
    private val write: suspend (K, V) -> Boolean,
    private val save: suspend () -> Boolean,
    private val onSaved: (Map<K, V>) -> Unit,
    private val timeSource: TimeSource.WithComparableMarks = TimeSource.Monotonic,
) {
    /**
     * Each change replaces the whole snapshot, so waiters can detect changes by equality. requests
     * keeps only the newest value per target, so a repeated request replaces one that has not been
     * written yet.
     */
    private data class Inputs<K, V>(
        val requests: Map<K, V> = emptyMap(),
        val isDragging: Boolean = false,
        val lastActivity: ComparableTimeMark? = null,
        val isSaveArmed: Boolean = false,
        val isSaveRequested: Boolean = false,
        val isSaving: Boolean = false,
        val hasUnsavedWrites: Boolean = false,
    )

    private val inputs = MutableStateFlow(Inputs<K, V>())
    /**
     * These fields are read and written only from writeNext and persist, never from the snapshot.
     */
    private var lastWriteStart: ComparableTimeMark? = null
    private var lastWriteFailed = false
    private var lastTarget: K? = null
    private var writtenSinceSave: Map<K, V> = emptyMap()

    fun request(
        target: K,
        value: V,
    ) {
        require(target in targets) { "Unknown LED target $target" }
        val now = timeSource.markNow()
        inputs.update {
            it.copy(requests = it.requests + (target to value), lastActivity = now)
        }
    }

    fun setDragging(isDragging: Boolean) {
        val now = timeSource.markNow()
        inputs.update {
            if (it.isDragging == isDragging) {
                it
            } else {
                it.copy(isDragging = isDragging, lastActivity = now)
            }
        }
    }

    fun requestSave() {
        inputs.update {
            // Arms a save only if there is something to save; otherwise the call leaves the state
            // unchanged.
            if (it.isSaveArmed || it.requests.isNotEmpty() || it.hasUnsavedWrites) {
                it.copy(isSaveArmed = true, isSaveRequested = true)
            } else {
                it
            }
        }
    }

    suspend fun awaitIdle() {
        inputs.first { it.requests.isEmpty() && !it.isSaveArmed && !it.isSaving }
    }

    suspend fun run(): Nothing {
        while (true) {
            val current = inputs.first { it.requests.isNotEmpty() || it.isSaveArmed }
            if (current.requests.isNotEmpty()) writeNext() else saveWhenIdle(current)
        }
    }

    suspend fun exitFlush() {
        requestSave()
        awaitIdle()
    }

    suspend fun flush() {
        while (inputs.value.requests.isNotEmpty()) {
            writeNext()
        }

        if (inputs.value.hasUnsavedWrites) {
            persist()
        }
    }

    private suspend fun writeNext() {
        val interval = if (lastWriteFailed) failedWriteBackoff else minWriteInterval
        // A zero or negative delay returns at once; with a 100 ms interval and 30 ms elapsed, the
        // write waits 70 ms.
        lastWriteStart?.let { previousWrite ->
            delay(interval - previousWrite.elapsedNow())
        }

        val (target, value) = takeNextRequest() ?: return
        lastWriteStart = timeSource.markNow()
        lastTarget = target

        try {
            // A false result does not requeue the value or record it as written, and it makes the
            // next write wait failedWriteBackoff.
            lastWriteFailed = !write(target, value)
            if (!lastWriteFailed) {
                writtenSinceSave = writtenSinceSave + (target to value)
            }
        } catch (cancellation: CancellationException) {
            // Put the cancelled request back unless a newer value for the target is already queued.
            inputs.update {
                if (target in it.requests) {
                    it
                } else {
                    it.copy(requests = it.requests + (target to value))
                }
            }
            throw cancellation
        }
    }

    private fun takeNextRequest(): Pair<K, V>? {
        var next: Pair<K, V>? = null
        // The update lambda may run more than once, so next is reassigned on every attempt and
        // ends up matching the committed one.
        inputs.update { current ->
            val target =
                targetsAfter(lastTarget)
                    .firstOrNull(current.requests::containsKey)
            next = target?.let { it to current.requests.getValue(it) }
            if (target == null) {
                current
            } else {
                current.copy(
                    requests = current.requests - target,
                    isSaveArmed = true,
                    hasUnsavedWrites = true,
                )
            }
        }
        return next
    }

    private fun targetsAfter(target: K?): List<K> {
        // With targets [A, B, C] and last target B, next is 2, giving [C, A, B]; a null last
        // target gives index -1, so the order starts at A.
        val next = targets.indexOf(target) + 1
        return targets.drop(next) + targets.take(next)
    }

    private suspend fun saveWhenIdle(current: Inputs<K, V>) {
        val saveIn = saveDueIn(current)
        // Returns when the save falls due or on any input change, and run then re-evaluates; a new
        // request moves lastActivity and so pushes the save back.
        if (saveIn.isPositive()) {
            withTimeoutOrNull(saveIn) {
                inputs.first { it != current }
            }
        } else {
            persist()
        }
    }

    private fun saveDueIn(current: Inputs<K, V>): Duration {
        if (current.isSaveRequested) return Duration.ZERO
        val limit = if (current.isDragging) dragSaveHoldLimit else saveIdle
        // With no recorded activity, the save is due immediately.
        return current.lastActivity?.let { limit - it.elapsedNow() } ?: Duration.ZERO
    }

    private suspend fun persist() {
        // The arming flags are cleared before saving, so a later requestSave or write arms a fresh
        // save.
        inputs.update {
            it.copy(isSaveArmed = false, isSaveRequested = false, isSaving = true)
        }
        val saved =
            try {
                save()
            } catch (throwable: Throwable) {
                // isSaving is reset so awaitIdle cannot stay blocked after save throws.
                inputs.update { it.copy(isSaving = false) }
                throw throwable
            }
        inputs.update { it.copy(isSaving = false) }

        // On failure, hasUnsavedWrites and writtenSinceSave are kept for the next save, but
        // nothing re-arms it until a new write or requestSave.
        if (saved) {
            inputs.update { it.copy(hasUnsavedWrites = false) }
            val persisted = writtenSinceSave
            writtenSinceSave = emptyMap()
            if (persisted.isNotEmpty()) onSaved(persisted)
        }
    }
}
