/*
 * Stand-in for the app-update service, which is not rebuilt here: there is no update server.
 * The running version is the system property app.version (default 1.0.0); an update is offered
 * when the system property app.update.available names a newer version. Starting the update only
 * logs the request; dismissing hides the offer.
 */
package com.veltanix.manager.features.app_update.redux

import com.veltanix.logger.Logger
import com.veltanix.manager.utils.Action
import com.veltanix.manager.utils.ReduxViewModel
import com.veltanix.manager.utils.State

data class AppUpdateState(
    val status: AppUpdateStatus,
    val currentVersionName: String?,
    val targetVersionName: String?,
) : State {
    sealed interface AppUpdateStatus {
        data object UpToDate : AppUpdateStatus

        data class AppUpdateAvailable(val dismissed: Boolean) : AppUpdateStatus
    }
}

sealed interface AppUpdateAction : Action {
    data class StartAppUpdate(val current: String, val target: String) : AppUpdateAction

    data object SetAppUpdateDismissed : AppUpdateAction
}

class AppUpdateViewModel(
    currentVersion: String = System.getProperty("app.version") ?: "1.0.0",
    availableVersion: String? = System.getProperty("app.update.available"),
) : ReduxViewModel<AppUpdateState, AppUpdateAction, Nothing>(
    initialState = appUpdateState(currentVersion, availableVersion),
) {
    override fun reduce(action: AppUpdateAction): AppUpdateState = when (action) {
        is AppUpdateAction.StartAppUpdate -> {
            Logger.info("App update requested: ${action.current} -> ${action.target} (no update server in this build)")
            currentState
        }
        AppUpdateAction.SetAppUpdateDismissed -> when (currentState.status) {
            is AppUpdateState.AppUpdateStatus.AppUpdateAvailable ->
                currentState.copy(status = AppUpdateState.AppUpdateStatus.AppUpdateAvailable(dismissed = true))
            else -> currentState
        }
    }
}

internal fun appUpdateState(current: String, available: String?): AppUpdateState =
    if (available != null && compareVersions(available, current) > 0) {
        AppUpdateState(AppUpdateState.AppUpdateStatus.AppUpdateAvailable(dismissed = false), current, available)
    } else {
        AppUpdateState(AppUpdateState.AppUpdateStatus.UpToDate, current, null)
    }

/** Compares dotted versions number by number; a missing or non-numeric part counts as 0. */
internal fun compareVersions(a: String, b: String): Int {
    val x = a.split('.').map { it.trim().toIntOrNull() ?: 0 }
    val y = b.split('.').map { it.trim().toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(x.size, y.size)) {
        val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
        if (c != 0) return c
    }
    return 0
}
