/*
 * Lists the three placements a remote can take: absent, docked and lifted.
 */
package com.veltanix.manager.ui_components.phase.receiver

internal enum class RemotePlacement {
  ABSENT,
  DOCKED,
  LIFTED,
}
