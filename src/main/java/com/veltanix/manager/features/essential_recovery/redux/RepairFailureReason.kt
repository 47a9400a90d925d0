/*
 * Lists the failure reasons a RecoveryException can carry, each with the text used as that
 * exception's default message.
 */
package com.veltanix.manager.features.essential_recovery.redux

/**
 * The detail for how a bootloader repair failed, carried by a [RecoveryException].
 */
internal enum class RepairFailureReason(
    val message: String,
) {
    NO_RECEIVER("No opened selected Orbit receiver to repair"),
    NOT_BACK_AFTER_EXIT("Orbit receiver did not come back after the bootloader exit attempt"),
    /**
     * The general reason, for a step that failed with no more specific cause.
     */
    STEP_FAILED("a recovery step failed"),

    /** The receiver did not come back after rebooting. */
    NOT_BACK("it did not come back after rebooting"),

    /** The receiver is still in its bootloader. */
    STILL_IN_BOOTLOADER("it is still in its bootloader"),
}
