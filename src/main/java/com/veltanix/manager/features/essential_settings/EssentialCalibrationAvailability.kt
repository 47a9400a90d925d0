/*
 * Lists the calibration states a remote can be in.
 */
package com.veltanix.manager.features.essential_settings

enum class EssentialCalibrationAvailability { READY, SETTLING, IN_RECEIVER, NOT_DETECTED, NOT_PAIRED }
