/*
 * The app's small icons, each a PNG on the classpath loaded with painterFromResourcePath.
 */
package com.veltanix.manager.ui_components

enum class PhaseIcon(val path: String) {
    ARROW_LEFT_FILLED("icons/arrow_left_filled.png"),
    ARROW_RIGHT_FILLED("icons/arrow_right_filled.png"),
    CONNECTED_RADIO("icons/connected_radio.png"),
    DISCONNECTED_RADIO("icons/disconnected_radio.png"),
    GUIDE("icons/guide.png"),
    PAIRING("icons/pairing.png"),
    RECEIVER_USB_CONNECTED("icons/receiver_usb_connected.png"),
    REMOTE_DISCONNECTED("icons/remote_disconnected.png"),
}
