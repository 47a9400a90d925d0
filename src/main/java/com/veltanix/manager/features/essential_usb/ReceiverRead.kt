/*
 * Carries a receiver's status together with the epoch and version taken when its radio-status read
 * began.
 */
package com.veltanix.manager.features.essential_usb

import com.veltanix.sdk.product.essential.EssentialReceiver

/**
 * One receiver's already-read status, paired with the epoch and version of its radio-status
 * read so ownership can be settled once the status is shown.
 */
internal class ReceiverRead(
    val state: EssentialReceiverState,
    private val radioStart: Long,
    private val radioVersion: String?,
) {
    /** Records this read as shown in [reads] - see [RadioStatusReads.onShown]'s contract. */
    fun shownOn(reads: RadioStatusReads<EssentialReceiver>) {
        // Uses the stored epoch rather than a fresh one, so an invalidate since the read voids
        // this ownership.
        reads.onShown(state.executor, radioStart, radioVersion)
    }
}
