/*
 * Persists the counters text in one file on disk. Both operations lock the instance, so a read
 * never overlaps a write made through the same object. Failures are logged and swallowed: read
 * then returns null, and write gives up.
 */
package com.veltanix.manager.features.essential_remote_health

import com.veltanix.logger.Logger
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/** [DebugLogCounterFile] backed by a single file on disk, written atomically via a temp file + rename. */
class DebugLogCounterFileJvm(
    private val file: Path,
) : DebugLogCounterFile {
    @Synchronized
    override fun read(): String? =
        runCatching { if (Files.isRegularFile(file)) Files.readString(file) else null }
            .onFailure { cause -> Logger.warn("Could not read the debug log counters file: ${cause.message}") }
            .getOrNull()

    @Synchronized
    override fun write(text: String) {
        runCatching {
            Files.createDirectories(file.parent)
            val temp = file.resolveSibling("${file.fileName}.tmp")
            Files.writeString(temp, text)
            // The temp file sits in the same directory so the rename can swap in the whole new
            // text, and readers see either the old text or the new.
            Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        }.onFailure { cause -> Logger.warn("Could not write the debug log counters file: ${cause.message}") }
    }

    companion object
}
