/*
 * Renews remote pairing with the receiver and allows only one renewal at a time. renewPairing
 * claims a shared flag and logs an analytics event. runRenewal then checks for a connected,
 * responding receiver before pairing inside a device write, and the outcome may become an OS
 * notification. The flag backs isRenewing and is cleared in a finally block whatever the outcome.
 */
package com.veltanix.manager.features.essential_pairing

import com.veltanix.logger.Logger
import com.veltanix.manager.features.analytics.AnalyticsManager
import com.veltanix.manager.features.app_lifecycle.AppLifecycleService
import com.veltanix.manager.features.essential_actions.autoPairRemotes
import com.veltanix.manager.features.essential_usb.EssentialUsbService
import com.veltanix.manager.features.essential_usb.silentReceiverFailureOrNull
import com.veltanix.manager.features.os_notifications.NotificationManager
import com.veltanix.phase_manager.resources.Res
import com.veltanix.phase_manager.resources.notification_renew_pairing_failed_message
import com.veltanix.phase_manager.resources.notification_renew_pairing_failed_title
import com.veltanix.phase_manager.resources.notification_renew_pairing_success_message
import com.veltanix.phase_manager.resources.notification_renew_pairing_success_title
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.getString

class EssentialPairingServiceImpl(
    private val scope: CoroutineScope,
    private val essentialUsbService: EssentialUsbService,
    private val analyticsManager: AnalyticsManager,
    private val notificationManager: NotificationManager,
    private val appLifecycleService: AppLifecycleService,
) : EssentialPairingService {

    /**
     * True from a successful compareAndSet in renewPairing until its finally block, and the only
     * gate against overlapping renewals.
     */
    private val renewing = MutableStateFlow(false)
    override val isRenewing: StateFlow<Boolean> = renewing.asStateFlow()

    override suspend fun renewPairing(fromTray: Boolean): EssentialPairingOutcome {
        // The atomic compareAndSet claims the flag, so a second call made while it is true returns
        // at once without touching the receiver or notifying.
        if (!renewing.compareAndSet(expect = false, update = true)) {
            return EssentialPairingOutcome.AlreadyRunning
        }

        // The work runs in the service's scope rather than the caller's, so cancelling the
        // awaiting caller leaves the renewal running and the finally block still clears the flag.
        return scope.async {
            try {
                trackTriggered(fromTray)
                val outcome = runRenewal()
                // A notification is shown when the renewal came from the tray or the app is in the
                // background, while a settings-triggered renewal with the app in front stays
                // silent; for example, fromTray false with the app in the background still
                // notifies.
                if (fromTray || !appLifecycleService.isAppInForeground().value) {
                    notify(outcome)
                }
                outcome
            } finally {
                renewing.value = false
            }
        }.await()
    }

    private suspend fun runRenewal(): EssentialPairingOutcome {
        // A null state and a disconnected receiver both yield MissingReceiver before any write is
        // attempted.
        val receiver = essentialUsbService.receiverState().value
            ?.takeIf { it.isConnected }
            ?.executor
            ?: return EssentialPairingOutcome.MissingReceiver

        // Give up before pairing if the receiver is not responding.
        val failure = essentialUsbService.silentReceiverFailureOrNull()
        if (failure != null) {
            Logger.error("Essential remote pairing not started", failure)
            return EssentialPairingOutcome.Failed(failure)
        }

        // Pairing runs through withDeviceWrite, and its Result is folded into Paired or Failed, so
        // a failure reported there becomes an outcome rather than an exception.
        return essentialUsbService.withDeviceWrite {
            receiver.autoPairRemotes()
        }.fold(
            onSuccess = { EssentialPairingOutcome.Paired },
            onFailure = { error ->
                Logger.error("Essential remote pairing failed", error)
                EssentialPairingOutcome.Failed(error)
            },
        )
    }

    private suspend fun notify(outcome: EssentialPairingOutcome) {
        // MissingReceiver shares the failure texts with Failed.
        val (titleResource, messageResource) = when (outcome) {
            EssentialPairingOutcome.Paired -> Res.string.notification_renew_pairing_success_title to
                Res.string.notification_renew_pairing_success_message
            EssentialPairingOutcome.MissingReceiver,
            is EssentialPairingOutcome.Failed -> Res.string.notification_renew_pairing_failed_title to
                Res.string.notification_renew_pairing_failed_message
            // runRenewal never returns AlreadyRunning, so this early return only completes the
            // when and shows nothing.
            EssentialPairingOutcome.AlreadyRunning -> return
        }
        notificationManager.showNotification(
            title = getString(titleResource),
            message = getString(messageResource),
        )
    }

    private fun trackTriggered(fromTray: Boolean) {
        // Launched separately so the analytics call does not delay the renewal that follows it.
        scope.launch {
            analyticsManager.logEvent(
                EVENT_TRIGGERED,
                mapOf(PARAM_TRIGGER to if (fromTray) TRIGGER_TRAY else TRIGGER_SETTINGS),
            )
        }
    }

    /**
     * One event name is used for both triggers, and the trigger parameter tells tray and settings
     * apart.
     */
    private companion object {
        const val EVENT_TRIGGERED = "phase_ess_settings_renew_pairing_triggered"
        const val PARAM_TRIGGER = "trigger"
        const val TRIGGER_SETTINGS = "settings"
        const val TRIGGER_TRAY = "tray"
    }
}
