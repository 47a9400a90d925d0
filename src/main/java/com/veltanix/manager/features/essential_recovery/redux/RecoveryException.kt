package com.veltanix.manager.features.essential_recovery.redux

/**
 * Thrown inside the repair pipeline when a step needs to surface a specific [reason] for the
 * failure.
 */
internal class RecoveryException(
    val reason: RepairFailureReason,
    message: String = reason.message,
    cause: Throwable? = null,
) : Exception(message, cause)
