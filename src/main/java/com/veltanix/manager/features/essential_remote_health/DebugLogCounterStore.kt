/*
 * Keeps per-key counters in an insertion-ordered map. The map is loaded from the file on first use
 * and cached after that. Every public call runs under one lock, so the first load and each change
 * happen one at a time. A record that changes nothing skips the write.
 */
package com.veltanix.manager.features.essential_remote_health

import com.veltanix.logger.Logger
import com.veltanix.manager.features.essential_actions.DebugLogCounters
import kotlinx.serialization.json.Json

/**
 * The last-seen log counters for every chip, keyed per device, persisted through
 * a [DebugLogCounterFile]. At most 256 keys are kept; the least recently written go first.
 */
class DebugLogCounterStore(
    private val file: DebugLogCounterFile,
) {
    private val lock = Any()
    /**
     * Null until the first lastSeen or record call. After that it is the only copy consulted, so
     * changes made to the file outside this object are not seen.
     */
    private var loaded: LinkedHashMap<String, DebugLogCounters>? = null

    /** The counters this chip was last seen at; `null` until it has been recorded at all. */
    fun lastSeen(key: String): DebugLogCounters? = synchronized(lock) { counters()[key] }

    /** Remembers the counters just read for [key], writing the file only when they changed. */
    fun record(
        key: String,
        counters: DebugLogCounters,
    ) = synchronized(lock) {
        val all = counters()
        if (all[key] == counters) return@synchronized
        // Removing before reinserting is what keeps the eviction order true: a key's
        // position follows its last write, not its first, since the eviction takes
        // whatever is first.
        all.remove(key)
        all[key] = counters
        // Example: with 256 keys, recording a new one makes 257 and drops the key written longest
        // ago, which brings the map back to 256.
        while (all.size > 256) all.remove(all.keys.first())
        file.write(Json.encodeToString(fileFormat, all.mapValues { (_, value) -> value.toWords() }))
    }

    private fun counters(): LinkedHashMap<String, DebugLogCounters> = loaded ?: read().also { loaded = it }

    private fun read(): LinkedHashMap<String, DebugLogCounters> {
        val text = file.read() ?: return linkedMapOf()
        return runCatching {
            // Entries whose list does not hold exactly two numbers are dropped one by one. Only
            // JSON that cannot be decoded discards the whole file.
            Json.decodeFromString(fileFormat, text)
                .mapNotNull { (key, words) -> words.toCounters()?.let { counters -> key to counters } }
                .toMap(linkedMapOf())
        }.onFailure { cause -> Logger.warn("Could not read the debug log counters, starting over: ${cause.message}") }
            .getOrDefault(linkedMapOf())
    }
}
