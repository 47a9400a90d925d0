/*
 * Helpers for the first frames of a screen: whether it has settled, and a host that draws content
 * nearly invisibly so the GPU prepares its draw paths ahead of use.
 */
package com.veltanix.manager.ui_components

import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/** False until the screen has been shown for a moment, so first-layout changes can snap instead of animate. */
@Composable
fun rememberHasSettled(): Boolean {
    var settled by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        delay(300)
        settled = true
    }
    return settled
}

/** A fixed-size box drawn at almost zero alpha: its content is rendered but not seen. */
fun Modifier.gpuWarmupHost(): Modifier = requiredSize(320.dp).graphicsLayer { alpha = 0.01f }
