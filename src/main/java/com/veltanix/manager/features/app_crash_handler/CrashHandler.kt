/*
 * The app's crash handler: an uncaught exception is written, with the selected device's context
 * from the family contributors, to a report file under <app data>/crashes and to the log. The
 * context is refreshed whenever the selection or the contributor's state changes, so a report
 * holds the last state seen even when reading it at crash time fails.
 */
package com.veltanix.manager.features.app_crash_handler

import com.veltanix.logger.Logger
import com.veltanix.manager.features.phase_selection.PhaseSelectionService
import com.veltanix.manager.utils.FileLocations
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import java.io.PrintWriter
import java.io.StringWriter
import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.atomic.AtomicReference

/**
 * Installs the default uncaught-exception handler. The handler that was installed before, if
 * any, still runs after the report is written.
 */
fun installCrashHandler(
    contributors: List<CrashContextContributor>,
    phaseSelectionService: PhaseSelectionService,
    scope: CoroutineScope,
    folder: Path = FileLocations.appDataFolder().resolve("crashes"),
) {
    val lastContext = AtomicReference<Map<String, Any>>(emptyMap())
    fun contextOf(entry: PhaseSelectionService.Entry?): Map<String, Any> {
        entry ?: return emptyMap()
        val contributor = contributors.firstOrNull { it.family == entry.productType } ?: return emptyMap()
        return mapOf("family" to entry.productType.name, "serial_number" to "${entry.serialNumber}") +
            contributor.selectedDeviceContext(entry, fallbackConnected = true, fallbackFirmware = "unknown")
    }
    scope.launch {
        phaseSelectionService.selectedEntry.collectLatest { entry ->
            val changes = contributors.firstOrNull { it.family == entry?.productType }?.changes
            if (changes == null) lastContext.set(contextOf(entry))
            else changes.onStart { emit(null) }.collect { lastContext.set(contextOf(entry)) }
        }
    }
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { thread, error ->
        val context = runCatching { contextOf(phaseSelectionService.selectedEntry.value) }.getOrElse { lastContext.get() }
        val report = crashReport(thread, error, context)
        val file = runCatching {
            Files.createDirectories(folder)
            folder.resolve("crash-${LocalDateTime.now().format(FILE_TIME)}.txt").also { Files.writeString(it, report) }
        }
        Logger.error("Uncaught exception in ${thread.name}, report: ${file.getOrNull() ?: "not written"}\n$report", error)
        previous?.uncaughtException(thread, error)
    }
}

private val FILE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS")

internal fun crashReport(thread: Thread, error: Throwable, context: Map<String, Any>): String =
    buildString {
        appendLine("Crash at ${LocalDateTime.now()} in thread ${thread.name}")
        appendLine("Device context:")
        if (context.isEmpty()) appendLine("  (no device selected)")
        context.forEach { (key, value) -> appendLine("  $key = $value") }
        appendLine()
        append(StringWriter().also { error.printStackTrace(PrintWriter(it)) })
    }
