/*
 * Keeps LED colours per receiver and zone that were requested or written but may not yet show in a
 * device read, so colors() can report them ahead of the read. update() records each write stage,
 * and a WRITTEN stage stamps the zone with a rising sequence number. A read should call
 * readStarted() first and pass its value to readCompleted(), which drops writes stamped at or
 * before that value for that receiver. All state is changed under one lock, and zones with neither
 * a request nor a write are removed.
 */
package com.veltanix.manager.features.essential_usb

class EssentialLedColorOverlay<R : Any, K : Any, V : Any> {
    /**
     * REQUESTED replaces any pending request, so the newest request wins.
     */
    fun update(receiver: R, zone: K, colors: V, stage: EssentialLedWriteStage) {
        synchronized(lock) {
            val key = ZoneKey(receiver, zone)
            val current = zones[key] ?: Zone()
            val updated = when (stage) {
                EssentialLedWriteStage.REQUESTED -> current.copy(requested = colors)
                EssentialLedWriteStage.WRITTEN -> {
                    sequence += 1
                    current.copy(
                        // A pending request equal to the written colors is fulfilled; a different
                        // one is newer and stays pending.
                        requested = current.requested.takeIf { it != null && it != colors },
                        written = Written(colors, sequence),
                    )
                }
                // A failed write keeps any earlier written colours; only a matching pending
                // request is dropped.
                EssentialLedWriteStage.FAILED -> current.copy(
                    requested = current.requested.takeIf { it != null && it != colors },
                )
            }
            zones = (zones + (key to updated)).withoutEmptyZones()
        }
    }

    /**
     * Returns the sequence of the latest WRITTEN stage; for example, a write stamped 4 is dropped
     * by a read started at 4, but a write stamped 5 is kept.
     */
    fun readStarted(): Long = synchronized(lock) { sequence }

    fun readCompleted(receiver: R, startedAt: Long) {
        synchronized(lock) {
            val stalePendingDropped = zones.mapValues { (key, zone) ->
                val written = zone.written
                // Receivers are compared by identity, so an equal but distinct receiver object
                // does not match.
                if (key.receiver === receiver && written != null && written.sequence <= startedAt) {
                    zone.copy(written = null)
                } else {
                    zone
                }
            }
            // Writes completed before the read started are now reflected by the read itself.
            zones = stalePendingDropped.withoutEmptyZones()
        }
    }

    fun colors(receiver: R?, zone: K): V? = synchronized(lock) {
        if (receiver == null) return@synchronized null
        val current = zones[ZoneKey(receiver, zone)] ?: return@synchronized null
        // A pending request takes priority over written colours.
        current.requested ?: current.written?.colors
    }

    /**
     * Written colours survive for every receiver. Passing null drops all requests, because no
     * stored receiver is null.
     */
    fun dropRequestsExcept(receiver: R?) {
        synchronized(lock) {
            zones = zones
                .mapValues { (key, value) ->
                    if (key.receiver === receiver) value else value.copy(requested = null)
                }
                .withoutEmptyZones()
        }
    }

    fun clear() {
        synchronized(lock) {
            zones = emptyMap()
        }
    }

    private data class ZoneKey<R : Any, K : Any>(
        val receiver: R,
        val zone: K,
    )

    private data class Zone<V : Any>(
        val requested: V? = null,
        val written: Written<V>? = null,
    )

    private data class Written<V : Any>(
        val colors: V,
        val sequence: Long,
    )

    private val lock = Any()
    private var sequence = 0L
    private var zones: Map<ZoneKey<R, K>, Zone<V>> = emptyMap()

    /**
     * Applied after every change so that colors() returns null for a zone with nothing pending.
     */
    private fun Map<ZoneKey<R, K>, Zone<V>>.withoutEmptyZones(): Map<ZoneKey<R, K>, Zone<V>> {
        return filterValues { it.requested != null || it.written != null }
    }
}
