/*
 * Marks whether a remote sits on the left or right.
 */
package com.veltanix.manager.features.essential_usb

enum class EssentialRemotePosition {
    LEFT,
    RIGHT,
}
