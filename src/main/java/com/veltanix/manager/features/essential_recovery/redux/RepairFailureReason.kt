/*
 * Lists the failure reasons a RecoveryException can carry, each with the text used as that
 * exception's default message.
 *
 * Turns the outcome of a remote repair into a single failure reason and into the string properties
 * sent to analytics. The two functions don't call each other: one ranks three flags, the other
 * flattens a Throwable and its context into a map.
 */
package com.veltanix.manager.features.essential_recovery.redux

import com.veltanix.manager.features.analytics.clipForAnalytics

/**
 * The detail for how a bootloader repair failed, carried by a [RecoveryException].
 */
internal enum class RepairFailureReason(
    val message: String,
) {
    NO_RECEIVER("No opened selected Essential receiver to repair"),
    NOT_BACK_AFTER_EXIT("Essential receiver did not come back after the bootloader exit attempt"),
    /**
     * The general reason, for a step that failed with no more specific cause.
     */
    STEP_FAILED("a recovery step failed"),

    /** The receiver did not come back after rebooting. */
    NOT_BACK("it did not come back after rebooting"),

    /** The receiver is still in its bootloader. */
    STILL_IN_BOOTLOADER("it is still in its bootloader"),
}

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
