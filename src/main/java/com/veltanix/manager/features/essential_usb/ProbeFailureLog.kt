package com.veltanix.manager.features.essential_usb

/** A failure signature with the time it was logged. */
internal data class ProbeFailureLog(
    val signature: String,
    val loggedAtMs: Long,
)
