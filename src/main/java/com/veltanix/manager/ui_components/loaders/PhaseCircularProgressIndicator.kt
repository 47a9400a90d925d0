/*
 * A round progress indicator, 100 dp unless the caller sizes it: it spins while progress is
 * null and otherwise fills to the progress, with optional content in its centre.
 */
package com.veltanix.manager.ui_components.loaders

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun PhaseCircularProgressIndicator(
    color: Color,
    progress: Float?,
    modifier: Modifier = Modifier,
    showContent: Boolean = false,
    content: @Composable () -> Unit = {},
) {
    Box(modifier.size(100.dp), contentAlignment = Alignment.Center) {
        if (progress == null) {
            CircularProgressIndicator(Modifier.fillMaxSize(), color = color, strokeWidth = 4.dp)
        } else {
            CircularProgressIndicator({ progress.coerceIn(0f, 1f) }, Modifier.fillMaxSize(), color = color, strokeWidth = 4.dp)
        }
        if (showContent) content()
    }
}
