package com.veltanix.manager.features.essential_update.ui

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.veltanix.manager.ui_components.phase.receiver.EssentialReceiver2DView

/**
 * Composable lambda used by the Essential update screen: the receiver illustration, a
 * [EssentialReceiver2DView] sized 52×76.dp.
 */
internal val lambda1549105690: @Composable () -> Unit = {
    EssentialReceiver2DView(null, null, Modifier.size(width = 52.dp, height = 76.dp))
}
