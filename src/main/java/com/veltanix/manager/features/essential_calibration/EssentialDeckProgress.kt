/*
 * Lists the per-deck states sent through the calibration progress callback.
 */
package com.veltanix.manager.features.essential_calibration

/**
 * Lifecycle of a deck during a calibration run.
 */
enum class EssentialDeckProgress {
  WAITING,
  RUNNING,
  STOPPED,
}
