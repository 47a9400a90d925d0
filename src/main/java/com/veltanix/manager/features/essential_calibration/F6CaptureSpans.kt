/*
 * Turns timestamped F6 status samples into per-deck capture durations. Each record call opens
 * spans for running decks and closes spans for decks no longer running, and finished exposes the
 * longest closed spans.
 */
package com.veltanix.manager.features.essential_calibration

import com.veltanix.sdk.product.essential.parsers.CalibrationDataF6
import kotlin.time.Duration

/**
 * Tracks per-deck capture spans from F6 status samples: a span opens when a deck starts
 * running and closes when it is no longer running; the longest closed span per deck is kept.
 */
class F6CaptureSpans {
  private val openedAt = mutableMapOf<Int, Duration>()
  private val longest = mutableMapOf<Int, Duration>()

  /** Longest closed capture span per deck. */
  val finished: Map<Int, Duration> get() = longest.toMap()

  fun record(status: CalibrationDataF6, at: Duration) {
    val started = status.runningDecks()
    // getOrPut keeps the first start time while a deck keeps running across samples.
    for (deck in started) openedAt.getOrPut(deck) { at }
    // For example, deck 2 running at 1s and 3s and absent at 5s gives a 4s span. A span that is
    // still open never appears in finished.
    for (deck in openedAt.keys - started) {
      val span = at - openedAt.getValue(deck)
      openedAt.remove(deck)
      longest[deck] = maxOf(longest[deck] ?: Duration.ZERO, span)
    }
  }
}
