/*
 * Abstracts the text storage that DebugLogCounterStore loads once and rewrites after each changed
 * record.
 */
package com.veltanix.manager.features.essential_remote_health

/** Where the last-seen log counters are kept as text; `read` gives `null` when there is nothing to read. */
interface DebugLogCounterFile {
    fun read(): String?

    fun write(text: String)
}
