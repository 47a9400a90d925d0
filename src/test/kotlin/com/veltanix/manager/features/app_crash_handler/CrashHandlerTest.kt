/*
 * Installs the crash handler as main does, with one context contributor per plugin family taken
 * from Koin, then kills a named thread. It checks the single report written under crashes in the
 * simulated data folder. The old JVM-wide default handler is put back in finally.
 */
package com.veltanix.manager.features.app_crash_handler

import com.veltanix.manager.features.essential_monitoring.SimKoinRule
import com.veltanix.manager.plugins
import java.nio.file.Files
import kotlin.concurrent.thread
import kotlin.io.path.readText
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.koin.core.qualifier.named

class CrashHandlerTest {
    @get:Rule
    val sim = SimKoinRule()

    /** I10: an uncaught exception on any thread leaves a report holding the selected receiver's context. */
    @Test
    fun uncaughtExceptionWritesAReportWithTheSelectedReceiversContext() = runBlocking {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        try {
            // As main does.
            installCrashHandler(plugins.map { sim.koin.get<CrashContextContributor>(named(it.family.name)) }, sim.koin.get(), sim.koin.get())
            // Waiting until the right remote is paired lets the report hold the remote fields that
            // are asserted below.
            withTimeout(10.seconds) { sim.usb.remoteRightState().first { it?.isPaired == true } }
            // The uncaught handler runs on the dying thread before it ends, so join returns only
            // after the handler has returned.
            thread(name = "worker") { error("boom") }.join()
            val report = Files.list(sim.dataDir.resolve("crashes")).use { it.toList() }.single().readText()
            listOf(
                "in thread worker", "family = PHASE_ESS", "serial_number = VXR2400123", "receiver_connected = true",
                "left_remote_serial_number = VXA2400451", "right_remote_paired = true", "IllegalStateException: boom",
            ).forEach { assertTrue("$it in\n$report", it in report) }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }
}
