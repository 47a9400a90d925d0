/*
 * Decides when a receiver's radio-status read is due and guards the result against invalidation in
 * flight: readStarted captures the epoch before a read, onShown commits it only if the epoch is
 * unchanged, and isDue consults the owner. All state sits behind one lock.
 */
package com.veltanix.manager.features.essential_usb

/**
 * Tracks which receiver's radio status was last shown, so its radio-status read is only due
 * again when no version is shown or the shown one belongs to another receiver.
 *
 * Ownership is keyed by identity, not position: a re-ordered receiver set carries the ownership
 * with the receiver even though its index changes.
 *
 * [invalidate] bumps an epoch, and a read only commits its result through [onShown] if no
 * invalidation happened since its [readStarted].
 */
class RadioStatusReads<K : Any> {
    private val lock = Any()
    /**
     * Compared with !==, so an equal but distinct key counts as another receiver.
     */
    private var shownFor: K? = null
    private var resets = 0L

    /** Whether the receiver keyed [receiver] is due for its radio-status read. */
    fun isDue(receiver: K, shownVersion: String?): Boolean =
        shownVersion == null || synchronized(lock) { shownFor !== receiver }

    /** Opaque token for one receiver read; [onShown] accepts it only across the same epoch. */
    fun readStarted(): Long = synchronized(lock) { resets }

    /**
     * Records [receiver] as the one whose radio status is shown.
     *
     * [startedAt] MUST come from [readStarted] taken before the read that produced [version]
     * - capturing it here would race the read: an [invalidate] landing between the read and this
     * call would stamp post-invalidation ownership onto pre-invalidation data.
     */
    fun onShown(receiver: K, startedAt: Long, version: String?) = synchronized(lock) {
        // Example: a read starts at epoch 3, invalidate moves it to 4, and this onShown with 3 is
        // ignored, leaving no owner so isDue stays true; a null version also records nothing.
        if (version != null && startedAt == resets) shownFor = receiver
    }

    /** Drops ownership and bumps the epoch. */
    fun invalidate() = synchronized(lock) { resets += 1L; shownFor = null }
}
