/*
 * Watches the receiver, both remotes and the fake-update flag, and turns each settled combination
 * into update-state actions. The four flows are merged into a UsbSnapshot, repeats are dropped,
 * and the result is debounced. For each snapshot the latest release is fetched and the targeted
 * components are resolved. SetReceiver is dispatched every time. Availability is recomputed only
 * when the snapshot differs in more than LED colors, tracked by a local var that lives as long as
 * the collection.
 */
package com.veltanix.manager.features.essential_update.redux

import com.veltanix.manager.features.essential_update.EssentialFirmwareCatalog
import com.veltanix.manager.features.essential_update.EssentialForceUpdateService
import com.veltanix.manager.features.essential_update.EssentialUpdateService
import com.veltanix.manager.features.essential_usb.EssentialUsbService
import com.veltanix.manager.features.essential_usb.statusFirmwareVersionOrNull
import com.veltanix.manager.utils.Enhancer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class SelectedEssentialUpdateEnhancer(
  private val essentialUsbService: EssentialUsbService,
  private val essentialUpdateService: EssentialUpdateService,
  private val forceUpdateService: EssentialForceUpdateService,
  private val firmwareCatalog: EssentialFirmwareCatalog,
) : Enhancer<EssentialUpdateAction, EssentialUpdateState> {
  /**
   * Returns at once; the collection keeps running in scope until that scope is cancelled.
   */
  override fun onCreate(
    scope: CoroutineScope,
    dispatch: (EssentialUpdateAction) -> Unit,
    state: StateFlow<EssentialUpdateState>,
  ) {
    // Ignore changes to only LED colors when deciding whether update availability changed.
    var lastAvailabilityInputs: UsbSnapshot? = null

    // combine waits until all four flows have emitted once, then builds a new snapshot whenever
    // any of them emits.
    combine(
      essentialUsbService.receiverState(),
      essentialUsbService.remoteLeftState(),
      essentialUsbService.remoteRightState(),
      essentialUpdateService.fakeUpdateAvailable,
      ::UsbSnapshot,
    )
      .distinctUntilChanged()
      .debounce(UPDATE_STATE_SETTLE_DELAY)
      .onEach { snapshot ->
        val receiver = snapshot.receiver
        // Resetting the remembered inputs means a receiver that reconnects in an unchanged state
        // still gets availability recomputed.
        if (receiver == null) {
          lastAvailabilityInputs = null
          dispatch(EssentialUpdateAction.SetNoEssentialUpdateAvailable)
          return@onEach
        }

        // Fetch the latest firmware release, then resolve per-component update targets.
        val release = firmwareCatalog.latestRelease()
        val targets = resolveEssentialUpdateTargets(
          receiver = receiver.toUpdateSnapshot(),
          leftRemote = snapshot.left?.toUpdateSnapshot(),
          rightRemote = snapshot.right?.toUpdateSnapshot(),
          release = release,
          fakeAvailable = snapshot.fakeAvailable,
        )

        val receiverUsbState = toReceiverUsb(
          receiver = receiver,
          left = snapshot.left,
          right = snapshot.right,
          release = release,
          targets = targets,
        )
        // This is sent before the availability check, so versions and LED state stay current even
        // when availability is skipped.
        dispatch(EssentialUpdateAction.SetReceiver(receiverUsbState))

        val availabilityInputs = snapshot.withoutLedColors()
        // For example, if only a remote's LED colors change, the stripped snapshots are equal, so
        // the force-update query and the availability dispatch are both skipped.
        if (availabilityInputs == lastAvailabilityInputs) return@onEach
        lastAvailabilityInputs = availabilityInputs

        // Report an available update only when a release targets a connected component or a
        // force update is possible.
        val forceUpdateInfo = forceUpdateService.forceUpdateInfo
        // A force-update target version takes precedence. The release's display version is used
        // only when it targets at least one connected component.
        val latest = forceUpdateInfo.targetUpdateVersion
          ?: release?.version?.display()?.takeIf { targets.any }
        // Reports nothing only when there is neither a version to offer nor a possible force
        // update.
        if (latest == null && !forceUpdateInfo.forceUpdatePossible) {
          dispatch(EssentialUpdateAction.SetNoEssentialUpdateAvailable)
        } else {
          dispatch(
            EssentialUpdateAction.SetEssentialUpdateAvailable(
              currentReceiverVersion = receiver.statusFirmwareVersionOrNull,
              currentRemoteAVersion = receiverUsbState.deckA?.currentVersion?.version,
              currentRemoteBVersion = receiverUsbState.deckB?.currentVersion?.version,
              targetVersion = latest ?: "0.0",
              forceUpdateInfos = forceUpdateInfo.forceUpdateInfos,
            ),
          )
        }
      }
      .launchIn(scope)
  }
}
