/*
 * Waits for the flush Job to finish; join never rethrows its failure.
 */
package com.veltanix.manager.features.essential_customize.redux

import kotlinx.coroutines.Job

internal class OnDestroyJoinRunner(
    private val flush: Job,
) {
    suspend fun awaitFlush() {
        flush.join()
    }
}
