/*
 * Animates a remote out of view: a leave value running toward 1, then a fade from 1 to 0. vanish()
 * runs both in one coroutine, the fade starting only after the leave's animateTo returns, while
 * progress() and presence() read the current values.
 */
package com.veltanix.manager.ui_components.phase.receiver

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import com.veltanix.manager.features.essential_usb.EssentialRemoteState
import kotlin.math.roundToInt

/**
 * A remote that is no longer shown: [vanish] first moves it the rest of the
 * way out if it [leaves], then fades it out.
 */
class VanishingRemote(
    val remote: EssentialRemoteState,
    // Starting position of the leave animation; it runs up to 1.
    from: Float,
    // Whether it travels the rest of the way out before fading.
    private val leaves: Boolean,
) {
    private val leave = Animatable(from)
    private val fade = Animatable(1f)

    fun presence(): Float = fade.value

    fun progress(): Float = leave.value

    suspend fun vanish() {
        if (leaves) {
            // The remaining distance scales the duration, up to 1700 ms.
            val durationMs = (1700 * (1f - leave.value)).roundToInt()
            leave.animateTo(1f, tween(durationMs, easing = LinearEasing))
        }
        fade.animateTo(0f, tween(700, easing = FastOutSlowInEasing))
    }
}
