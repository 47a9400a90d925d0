/*
 * The app's fixed palette. Callers use both the capitalised and the lower-case names, so the few
 * colours they read under both spellings have both.
 */
package com.veltanix.manager.features.app_theme.ui

import androidx.compose.ui.graphics.Color

object AppColors {
    val Red = Color(0xFFE5484D)
    val GrayLight = Color(0xFFB4B4B4)
    @get:JvmName("redLowerCase") val red get() = Red
    @get:JvmName("grayLightLowerCase") val grayLight get() = GrayLight
    val gray = Color(0xFF878787)
    val grayDarkLight = Color(0xFF3A3A3A)
    val green = Color(0xFF30A46C)
    val orange = Color(0xFFF76B15)
}
