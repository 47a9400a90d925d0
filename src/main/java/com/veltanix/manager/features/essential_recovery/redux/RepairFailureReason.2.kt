/*
 * Turns the outcome of a remote repair into a single failure reason and into the string properties
 * sent to analytics. The two functions don't call each other: one ranks three flags, the other
 * flattens a Throwable and its context into a map.
 */
package com.veltanix.manager.features.essential_recovery.redux

import com.veltanix.manager.features.analytics.clipForAnalytics

/**
 * Picks the failure reason in priority order; null when nothing went wrong.
 */
internal fun repairFailureReason(
    hasFailedStep: Boolean,
    isReceiverBack: Boolean,
    isInBootloader: Boolean
): RepairFailureReason? = when {
    // Order sets priority: a failed step wins even if the receiver is also missing or still in
    // bootloader.
    hasFailedStep -> RepairFailureReason.STEP_FAILED
    !isReceiverBack -> RepairFailureReason.NOT_BACK
    isInBootloader -> RepairFailureReason.STILL_IN_BOOTLOADER
    else -> null
}

/** Analytics properties for a failed repair. The error text is clipped before it is added. */
internal fun recoveryRepairErrorProperties(
    error: Throwable,
    failedSteps: List<String>,
    firmwareAvailable: Boolean?
): Map<String, String> = buildMap {
    // A RecoveryException yields its reason's name in lowercase; any other throwable yields
    // "unexpected".
    put("reason", (error as? RecoveryException)?.reason?.name?.lowercase() ?: "unexpected")
    if (failedSteps.isNotEmpty()) {
        put("failed_steps", failedSteps.joinToString(",") { it.lowercase().replace(' ', '_') })
    }
    firmwareAvailable?.let { put("firmware_available", it.toString()) }
    // Only the root cause is reported, and only when it isn't a RecoveryException.
    val cause = generateSequence(error) { it.cause }.last()
    if (cause !is RecoveryException) put("error", cause.toString().clipForAnalytics())
}
