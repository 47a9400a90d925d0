/*
 * Tracks the critical device operations that are running, so the app's exit and restart wait for
 * them to finish instead of cutting a write or a firmware update short.
 */
package com.veltanix.manager.features.app_exit

import com.veltanix.logger.Logger
import java.io.File
import java.lang.management.ManagementFactory
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking

class CriticalOperationGuard {
    private val running = MutableStateFlow<List<CriticalOperation>>(emptyList())

    /** Runs [block] while [operation] counts as running. */
    suspend fun <T> hold(operation: CriticalOperation, block: suspend () -> T): T {
        running.update { it + operation }
        try {
            return block()
        } finally {
            running.update { it - operation }
        }
    }

    /** Suspends until no critical operation is running. */
    suspend fun awaitNoCriticalOperation() {
        running.first { it.isEmpty() }
    }
}

/**
 * Restarts the program once no critical operation is running: starts the same java command line
 * again (rebuilt from the JVM options, class path, main class and arguments when the process's own
 * command line can't be read), then ends this process.
 */
fun CriticalOperationGuard.restartApp() {
    thread(name = "app-restart") {
        runBlocking { awaitNoCriticalOperation() }
        val command = ProcessHandle.current().info().let { info ->
            info.command().flatMap { cmd -> info.arguments().map { listOf(cmd) + it } }.orElse(null)
        } ?: listOf(File(System.getProperty("java.home"), "bin/java").path) +
            ManagementFactory.getRuntimeMXBean().inputArguments +
            listOf("-cp", System.getProperty("java.class.path")) +
            System.getProperty("sun.java.command").split(" ")
        Logger.info("Restarting the app: ${command.joinToString(" ")}")
        ProcessBuilder(command).inheritIO().start()
        exitProcess(0)
    }
}
