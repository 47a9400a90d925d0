/*
 * Derives a lifted remote's pose from a progress value that is read through a lambda on every
 * call, so each method recomputes from live animation state. Rise and slide overlap between 0.45
 * and 0.6, and the bob grows in only as slide does.
 */
package com.veltanix.manager.ui_components.phase.receiver

import androidx.compose.animation.core.FastOutSlowInEasing
import kotlin.math.PI
import kotlin.math.sin

class LiftedRemotePose(
  private val progress: () -> Float,
  private val bobPhase: () -> Float = { 0f },
) {
  // The remote rises over the first 60% of the progress and slides out over its last 55%.
  fun rise() = FastOutSlowInEasing.transform((progress() / 0.6f).coerceIn(0f, 1f))
  // At full progress, rise and slide are both 1, so height swings between 0.86 and 0.94 as
  // bobPhase turns.
  fun height() =
    rise() * 0.9f +
      slide() *
        0.04f *
        sin(bobPhase() * 2f * PI.toFloat()) // bobs up and down once it has slid out
  /** The rise flattens the remote slightly. */
  fun extraThickness() = rise() * -0.100000024f

  fun slide() = FastOutSlowInEasing.transform(
    ((progress() - 0.45f) / 0.55f).coerceIn(0f, 1f),
  )
  // The shadow grows with the rise and fades by up to 40% as the remote slides out.
  fun shadowAlpha() = rise() * 0.4f * (1f - slide() * 0.4f)
}
