/*
 * Stand-in for the OS notification service, which is not rebuilt here: a notification is shown
 * through the app's system tray icon (Compose Tray, which calls java.awt.TrayIcon.displayMessage)
 * when the app has set its tray state; each one is also written to the log.
 */
package com.veltanix.manager.features.os_notifications

import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.TrayState
import com.veltanix.logger.Logger

class NotificationManager {
    /** The state of the app's Tray, set by the app while its tray icon is shown. */
    @Volatile
    var trayState: TrayState? = null

    fun showNotification(title: String, message: String) {
        Logger.info("Notification: $title - $message")
        trayState?.sendNotification(Notification(title, message, Notification.Type.Info))
    }
}
