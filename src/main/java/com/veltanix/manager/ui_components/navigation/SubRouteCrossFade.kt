/*
 * The transition between sub-screens of a home: a short cross-fade.
 */
package com.veltanix.manager.ui_components.navigation

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith

/**
 * Both fades run at the same time for 220 ms, so the old sub-screen fades out while the new one
 * fades in over the same span, with no slide or resize.
 */
fun AnimatedContentTransitionScope<*>.subRouteCrossFade(): ContentTransform =
    fadeIn(tween(220)) togetherWith fadeOut(tween(220))
