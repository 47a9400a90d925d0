/*
 * Turns update-lifecycle actions into analytics events while passing every action down the
 * middleware chain first, so the reducer sees it even if no event is logged. Each log call is
 * launched on the injected scope, so dispatch returns without waiting for analytics. One filter
 * instance lives across dispatches: start, clear and end actions update it, and it alone decides
 * whether an update-available event is sent.
 */
package com.veltanix.manager.features.essential_update.redux

import com.veltanix.manager.features.analytics.AnalyticsManager
import com.veltanix.manager.utils.Middleware
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Logs the Essential firmware-update funnel: when an update is available
 * ([EssentialUpdateAction.SetEssentialUpdateAvailable]), when an update starts
 * ([EssentialUpdateAction.StartEssentialUpdate] or [EssentialUpdateAction.StartEssentialDeviceUpdate]),
 * and when it ends in success or failure. Every action is passed on to the next middleware.
 */
class EssentialUpdateAnalyticsMiddleware(
  private val coroutineScope: CoroutineScope,
  private val analyticsManager: AnalyticsManager,
) : Middleware<EssentialUpdateAction, EssentialUpdateSideEffect> {

  /** Decides which update-available events get reported. */
  private val updateAvailableFilter = UpdateAvailableEventFilter()

  override fun onDispatched(
    context: Middleware.Context<EssentialUpdateAction, EssentialUpdateSideEffect>,
    action: EssentialUpdateAction,
  ) = when (action) {
    is EssentialUpdateAction.SetEssentialUpdateAvailable -> trackEssentialUpdateAvailable(context, action)
    is EssentialUpdateAction.StartEssentialUpdate,
    is EssentialUpdateAction.StartEssentialDeviceUpdate -> {
      // The filter hears of the start before the action is forwarded, and both start actions log
      // the same event name with no parameters.
      updateAvailableFilter.onUpdateStarted()
      trackStartEssentialUpdate(context, action)
    }
    // No update is available any more, so the filter is cleared.
    EssentialUpdateAction.SetNoEssentialUpdateAvailable -> {
      updateAvailableFilter.onCleared()
      context.next(action)
    }
    is EssentialUpdateAction.EssentialUpdateFailed -> {
      // Failure and success both end the update for the filter before their own event is logged,
      // so a later availability report is judged afresh by the filter.
      updateAvailableFilter.onUpdateEnded()
      trackEssentialUpdateFailed(context, action)
    }
    EssentialUpdateAction.EssentialUpdateSuccess -> {
      updateAvailableFilter.onUpdateEnded()
      trackEssentialUpdateSuccess(context)
    }
    else -> context.next(action)
  }

  private fun trackEssentialUpdateSuccess(
    context: Middleware.Context<EssentialUpdateAction, EssentialUpdateSideEffect>,
  ) {
    // EssentialUpdateSuccess is matched by equality in onDispatched, so forwarding the constant
    // passes on the same action that arrived.
    context.next(EssentialUpdateAction.EssentialUpdateSuccess)

    coroutineScope.launch {
      analyticsManager.logEvent("phase_ess_update_success")
    }
  }

  private fun trackEssentialUpdateFailed(
    context: Middleware.Context<EssentialUpdateAction, EssentialUpdateSideEffect>,
    action: EssentialUpdateAction.EssentialUpdateFailed,
  ) {
    context.next(action)

    coroutineScope.launch {
      // The failure's error value is sent unchanged as the single event parameter.
      val params = mapOf("error" to action.error)
      analyticsManager.logEvent("phase_ess_update_error", params)
    }
  }

  private fun trackStartEssentialUpdate(
    context: Middleware.Context<EssentialUpdateAction, EssentialUpdateSideEffect>,
    action: EssentialUpdateAction,
  ) {
    context.next(action)

    coroutineScope.launch {
      analyticsManager.logEvent("phase_ess_update_started")
    }
  }

  private fun trackEssentialUpdateAvailable(
    context: Middleware.Context<EssentialUpdateAction, EssentialUpdateSideEffect>,
    action: EssentialUpdateAction.SetEssentialUpdateAvailable,
  ) {
    // Forwarding comes before the filter check, so a suppressed report drops only the analytics
    // event, never the action.
    context.next(action)

    val params = mapOf(
      "receiver_current_version" to action.currentReceiverVersion,
      "remote_a_current_version" to action.currentRemoteAVersion,
      "remote_b_current_version" to action.currentRemoteBVersion,
      "target_update_version" to action.targetVersion,
    )

    // The filter judges the whole version map, so a report is compared on all four versions
    // together.
    if (!updateAvailableFilter.shouldReport(params)) return

    coroutineScope.launch {
      analyticsManager.logEvent("phase_ess_update_available", params)
    }
  }
}
