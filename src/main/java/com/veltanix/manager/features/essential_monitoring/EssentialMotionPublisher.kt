/*
 * Publishes each deck's motion reading and keeps per-deck device time between calls, so one
 * instance must serve a single run's calls in order.
 */
package com.veltanix.manager.features.essential_monitoring

import com.veltanix.manager.features.phase_monitoring.engine.SourceOutput
import com.veltanix.sdk.product.essential.parsers.RemoteData

/** Fans the paired motion poll into per-deck graph series, once per 50 ms batch. */
class EssentialMotionPublisher {
    // Device timestamp of the last published sample, per deck (-1 until the first one);
    // drives the time delta and fresh fields.
    private val prevTime = LongArray(EssentialMonitoringFields.DECKS.size) { -1L }

    fun publish(session: SourceOutput, t: Long, decks: Pair<RemoteData, RemoteData>) {
        // Pairs DECKS index 0 with first and every other index with second.
        EssentialMonitoringFields.DECKS.mapIndexed { i, deck -> deck to if (i == 0) decks.first else decks.second }
            .forEachIndexed { deckIndex, (deck, data) ->
                session.publish(key(deck, "angle"), t, data.angle)
                session.publish(key(deck, "speed"), t, data.speed)
                session.publish(key(deck, "acceleration"), t, data.acceleration)
                session.publish(key(deck, "deviceTime"), t, data.time.toDouble())
                val prev = prevTime[deckIndex]
                // Delta and fresh are skipped on a deck's first sample. Example: prev 100 and time
                // 120 give delta 20 and fresh 1, and a repeated 120 gives delta 0 and fresh 0.
                if (prev >= 0) {
                    session.publish(key(deck, "deviceTimeDelta"), t, (data.time - prev).toDouble())
                    session.publish(key(deck, "fresh"), t, if (data.time != prev) 1.0 else 0.0)
                }
                // This is updated after publishing, so the next call compares against this sample.
                prevTime[deckIndex] = data.time
            }
    }

    private fun key(
        deck: String,
        field: String,
    ) = EssentialMonitoringFields.essentialMotion(deck, field)
}
