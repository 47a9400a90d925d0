/*
 * Signals that the receiver stayed silent even after a USB worker restart.
 */
package com.veltanix.manager.features.essential_usb

class EssentialReceiverStillSilentException : IllegalStateException(
    "Essential receiver still silent after a USB worker restart",
)
