/*
 * Lists the reasons a deck can fail, carried by Failed.reason.
 */
package com.veltanix.manager.features.essential_calibration

enum class EssentialDeckFailure {
  NO_MOVE,
  TOO_SLOW,
  TOO_FAST,
  UNSTABLE,
  IN_RECEIVER,
  NOT_FOUND,
  NO_CAPTURE,
  INVALID,
  UNKNOWN,
}
