/*
 * Retries failing suspend calls with linearly growing delays and decides when receiver settings
 * need loading.
 */
package com.veltanix.manager.features.essential_settings.redux

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlin.time.Duration

/**
 * Runs [block] up to [attempts] times while it fails, waiting `backoff * attempt` between tries.
 */
suspend fun <T> retryResult(
    attempts: Int,
    backoff: Duration,
    block: suspend () -> Result<T>,
): Result<T> {
    var attempt = 1
    var result = block()

    while (result.isFailure && attempt < attempts) {
        // With attempts 3 and backoff 1s, waits are 1s then 2s.
        delay(backoff * attempt)
        attempt++
        result = block()
    }

    currentCoroutineContext().ensureActive()

    return result
}

/**
 * True on any serial change, including to or from null, or after a transient disconnect with a
 * receiver present.
 */
internal fun needsSettingsLoad(
    receiverSerial: String?,
    loadedSerial: String?,
    afterTransientDisconnect: Boolean,
): Boolean = receiverSerial != loadedSerial || (afterTransientDisconnect && receiverSerial != null)
