/*
 * Colour helpers for the UI: darker, lighter and more saturated variants, a readable variant for
 * dark backgrounds, and hex text for logs and analytics.
 */
package com.veltanix.manager.utils

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb

/** Moves the colour toward black by [fraction] (0..1), keeping its alpha. */
fun Color.darken(fraction: Float = 0.2f): Color = lerp(this, Color.Black.copy(alpha = alpha), fraction.coerceIn(0f, 1f))

/** Moves the colour toward white by [fraction] (0..1), keeping its alpha. */
fun Color.illuminate(fraction: Float): Color = lerp(this, Color.White.copy(alpha = alpha), fraction.coerceIn(0f, 1f))

/** Pushes each channel away from the colour's grey by [fraction]; 0 leaves the colour as it is. */
fun Color.saturate(fraction: Float): Color {
    val grey = (red + green + blue) / 3f
    fun channel(c: Float) = (grey + (c - grey) * (1f + fraction)).coerceIn(0f, 1f)
    return Color(channel(red), channel(green), channel(blue), alpha)
}

/** Lightens dark colours until they read on the app's dark surfaces; light colours stay. */
fun Color.adaptAsReadableColor(): Color {
    val lum = luminance()
    return if (lum >= 0.25f) this else illuminate((0.25f - lum) / 0.25f * 0.6f)
}

/** "#AARRGGBB", for logs and the developer panel. */
fun Color.toHex(): String = "#%08X".format(toArgb())

/** "#RRGGBB" without alpha, the form analytics events carry. */
fun Color.toAnalyticsHex(): String = "#%06X".format(toArgb() and 0xFFFFFF)
