/*
 * Signals that a mounted receiver stopped responding, as an IllegalStateException.
 */
package com.veltanix.manager.features.essential_usb

class EssentialReceiverStoppedAnsweringException : IllegalStateException(
    "Essential receiver stopped answering while mounted",
)
