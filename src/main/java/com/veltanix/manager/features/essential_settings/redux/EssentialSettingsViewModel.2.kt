/*
 * Settles pending device settings in EssentialSettingsState once a write is reported as applied or
 * failed. Each helper clears a pending value only when it equals the reported one, so a late
 * report for an older request leaves a newer pending request in place. Success reports also store
 * the applied value. Failures only drop the pending value, except DVS, which also restores the
 * selected signal.
 */
package com.veltanix.manager.features.essential_settings.redux

import com.veltanix.manager.features.essential_settings.EssentialDvsSignal
import com.veltanix.sdk.product.essential.parsers.VinylSpeed
import kotlin.math.abs

fun EssentialSettingsState.withAppliedVinylSpeed(vinylSpeed: VinylSpeed): EssentialSettingsState {
    // A mismatch keeps the pending value, so a success for an older speed updates
    // appliedVinylSpeed while the newer request stays pending.
    val pendingMatches = pendingVinylSpeed?.let { it == vinylSpeed } ?: false
    return copy(
        appliedVinylSpeed = vinylSpeed,
        pendingVinylSpeed = pendingVinylSpeed?.takeUnless { pendingMatches },
    )
}

fun EssentialSettingsState.withFailedVinylSpeed(vinylSpeed: VinylSpeed): EssentialSettingsState {
    val pendingMatches = pendingVinylSpeed?.let { it == vinylSpeed } ?: false
    return copy(
        pendingVinylSpeed = pendingVinylSpeed?.takeUnless { pendingMatches },
    )
}

fun EssentialSettingsState.withAppliedShutdownTime(shutdownTimeMs: Int): EssentialSettingsState {
    // Example: pending 3000 and a success for 1500 gives applied 1500 with 3000 still pending; a
    // success for 3000 clears pending.
    val pendingMatches = pendingShutdownTimeMs?.let { it == shutdownTimeMs } ?: false
    return copy(
        appliedShutdownTimeMs = shutdownTimeMs,
        pendingShutdownTimeMs = pendingShutdownTimeMs?.takeUnless { pendingMatches },
    )
}

fun EssentialSettingsState.withFailedShutdownTime(shutdownTimeMs: Int): EssentialSettingsState {
    val pendingMatches = pendingShutdownTimeMs?.let { it == shutdownTimeMs } ?: false
    return copy(
        pendingShutdownTimeMs = pendingShutdownTimeMs?.takeUnless { pendingMatches },
    )
}

/**
 * Reverts the selection to the applied signal when the failure belongs to the pending request.
 */
fun EssentialSettingsState.withFailedDvsSignal(
    signal: EssentialDvsSignal,
    customFrequency: Float,
): EssentialSettingsState {
    if (!pendingDvsMatches(signal, customFrequency)) return this
    return copy(
        selectedDvsSignal = appliedDvsSignal,
        pendingDvsSignal = null,
        pendingCustomFrequency = null,
    )
}

/**
 * The signal and the frequency must both agree, and the frequency is compared with a tolerance
 * rather than exact float equality.
 */
internal fun EssentialSettingsState.pendingDvsMatches(
    signal: EssentialDvsSignal,
    customFrequency: Float,
): Boolean =
    pendingDvsSignal == signal &&
        pendingCustomFrequency.isSameFrequencyAs(customFrequency)

/**
 * A null pending frequency never matches. The difference must be strictly under 0.01, so 50.005
 * matches 50.0 but 50.02 does not.
 */
private fun Float?.isSameFrequencyAs(other: Float): Boolean =
    this?.let { floatValue -> abs(floatValue - other) < 0.01f } ?: false
