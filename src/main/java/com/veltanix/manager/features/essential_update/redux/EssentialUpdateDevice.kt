/*
 * Three flashable devices; their declared order sets device order in requests.
 */
package com.veltanix.manager.features.essential_update.redux

/**
 * The Essential devices an update can target.
 */
enum class EssentialUpdateDevice {
  RECEIVER,
  REMOTE_A,
  REMOTE_B,
}
