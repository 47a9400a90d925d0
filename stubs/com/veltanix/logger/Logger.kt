/*
 * Stand-in for the maker's logger library (not rebuilt): info lines go to stdout, warnings and
 * errors (with their stack trace) to stderr, each stamped with the local time.
 */
package com.veltanix.logger

import java.io.PrintStream
import java.time.LocalTime

object Logger {
    fun info(message: String) = write(System.out, "INFO", message, null)

    fun warn(message: String) = write(System.err, "WARN", message, null)

    fun error(message: String, throwable: Throwable? = null) = write(System.err, "ERROR", message, throwable)

    @Synchronized
    private fun write(out: PrintStream, level: String, message: String, throwable: Throwable?) {
        out.println("${LocalTime.now()} $level $message")
        throwable?.printStackTrace(out)
    }
}
