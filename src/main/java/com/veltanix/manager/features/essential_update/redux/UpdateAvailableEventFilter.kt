/*
 * One stateful gate per owner, comparing entire property maps by equality.
 */
package com.veltanix.manager.features.essential_update.redux

/**
 * Suppresses repeated update-available reports and reports made while an update runs.
 */
class UpdateAvailableEventFilter {
  /**
   * While this is null, the first map always passes unless an update is running.
   */
  private var lastReported: Map<String, String?>? = null
  private var isUpdating = false

  fun shouldReport(properties: Map<String, String?>): Boolean {
    if (isUpdating) return false // suppress while an update runs
    if (properties == lastReported) return false
    lastReported = properties
    return true
  }

  fun onUpdateStarted() { isUpdating = true }
  fun onUpdateEnded() { isUpdating = false }
  /**
   * After clearing, an identical map is reported again.
   */
  fun onCleared() { lastReported = null }
}
