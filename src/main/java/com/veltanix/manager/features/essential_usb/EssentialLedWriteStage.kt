/*
 * Stages of an LED colour write, as passed to EssentialLedColorOverlay.update.
 */
package com.veltanix.manager.features.essential_usb

enum class EssentialLedWriteStage {
    REQUESTED,
    WRITTEN,
    FAILED,
}
