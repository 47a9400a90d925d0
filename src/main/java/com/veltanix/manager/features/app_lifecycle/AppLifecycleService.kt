/*
 * Whether the app is in front of the user. On the desktop this follows the focus of the main
 * window, which the window reports through setWindowFocused (FollowWindowFocus does so).
 */
package com.veltanix.manager.features.app_lifecycle

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalWindowInfo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AppLifecycleService {
    private val inForeground = MutableStateFlow(true)

    fun isAppInForeground(): StateFlow<Boolean> = inForeground.asStateFlow()

    fun setWindowFocused(focused: Boolean) {
        inForeground.value = focused
    }
}

/** Reports the focus of the window this is composed in to [service]. */
@Composable
fun FollowWindowFocus(service: AppLifecycleService) {
    val focused = LocalWindowInfo.current.isWindowFocused
    LaunchedEffect(focused) { service.setWindowFocused(focused) }
}
