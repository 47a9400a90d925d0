/*
 * Models the dashboard as idle or connected. A connected state carries an optional DJ name and a
 * receiver snapshot with its identity, version, both optional remotes, back LED colour and USB
 * read-error flag.
 */
package com.veltanix.manager.features.essential_dashboard.redux

import androidx.compose.ui.graphics.Color
import com.veltanix.manager.features.essential_usb.EssentialRemoteState
import com.veltanix.manager.product.ProductFamily
import com.veltanix.manager.utils.State
import dev.drewhamilton.poko.Poko

sealed interface EssentialDashboardState : State {

  data class ConnectedEssentialDashboardState(
    val djName: String?,
    val receiver: Receiver,
  ) : EssentialDashboardState {

    @Poko
    class Receiver(
      val name: String,
      val productType: ProductFamily,
      val serialNumber: String,
      val version: String,
      val leftRemote: EssentialRemoteState?,
      val rightRemote: EssentialRemoteState?,
      val backLedColor: Color,
      val hasUsbReadError: Boolean
    )


  }

  /**
   * Idle holds no data, so a DJ name set while idle is not kept.
   */
  data object IdleEssentialDashboardState : EssentialDashboardState


}
