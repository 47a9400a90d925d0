/*
 * Asks a family's readiness probe whether its device answers before an operation that needs it
 * (a firmware flash, a pairing), and turns a silent device into a DeviceNotRespondingException.
 */
package com.veltanix.manager.features.phase_device_readiness

import com.veltanix.manager.product.ProductFamily
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay

/** A family's view of whether its device answers. */
interface DeviceReadinessProbe {
    val family: ProductFamily

    /** Whether the device is in a state where it should answer at all (e.g. mounted, not in DFU). */
    fun isExpectedToAnswer(): Boolean

    /** Asks the device once; true when it answered. */
    suspend fun answers(): Boolean
}

/** The outcome of a readiness check: [isSilent] when the device should answer but did not. */
data class DeviceReadiness(val family: ProductFamily, val isSilent: Boolean)

class DeviceNotRespondingException(val family: ProductFamily) :
    IllegalStateException("${family.displayName} is not responding")

class DeviceReadinessCheck {
    /** A device that is expected to answer must answer one of [ATTEMPTS] asks to count as ready. */
    suspend fun confirm(probe: DeviceReadinessProbe): DeviceReadiness {
        if (!probe.isExpectedToAnswer()) return DeviceReadiness(probe.family, isSilent = false)
        repeat(ATTEMPTS) { attempt ->
            if (probe.answers()) return DeviceReadiness(probe.family, isSilent = false)
            if (attempt < ATTEMPTS - 1) delay(RETRY_DELAY)
        }
        return DeviceReadiness(probe.family, isSilent = true)
    }

    private companion object {
        const val ATTEMPTS = 3
        val RETRY_DELAY = 250.milliseconds
    }
}

fun failureOrNull(readiness: DeviceReadiness): DeviceNotRespondingException? =
    if (readiness.isSilent) DeviceNotRespondingException(readiness.family) else null
