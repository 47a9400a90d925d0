/*
 * Files opened with the program: each family's ProductFileMatcher may claim them as a
 * ProductFileIntent; ExternalIntentResolver holds the claimed intent until the family's screen
 * consumes it.
 */
package com.veltanix.manager.features.app_navigation.routing

import com.veltanix.logger.Logger
import com.veltanix.manager.product.ProductFamily
import com.veltanix.sdk.product.os.product.OsDescriptorFile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.io.File

/** Files a family has claimed. */
interface ProductFileIntent {
    val family: ProductFamily
    val files: List<File>
}

interface ProductFileMatcher {
    val family: ProductFamily

    /** Matchers with a higher precedence are asked first. */
    val precedence: Int

    /** An intent over [files] when they are this family's, else null. */
    fun claim(files: List<File>): ProductFileIntent?
}

/**
 * Turns the [paths] given on the command line into the intent of the first matcher that claims
 * the existing files among them, and holds it until consumed.
 */
class ExternalIntentResolver(paths: List<String>, matchers: List<ProductFileMatcher>) {
    private val intent = MutableStateFlow(claim(paths.map(::File).filter { it.isFile }, matchers))

    /** The intent waiting to be handled, or null. */
    val pending: StateFlow<ProductFileIntent?> = intent.asStateFlow()

    /** Takes the pending intent when it is [family]'s; null otherwise. */
    fun consume(family: ProductFamily): ProductFileIntent? {
        while (true) {
            val current = intent.value?.takeIf { it.family == family } ?: return null
            if (intent.compareAndSet(current, null)) return current
        }
    }

    private companion object {
        fun claim(files: List<File>, matchers: List<ProductFileMatcher>): ProductFileIntent? {
            if (files.isEmpty()) return null
            val claimed = matchers.sortedByDescending { it.precedence }.firstNotNullOfOrNull { it.claim(files) }
            if (claimed == null) Logger.warn("No product claims the opened files $files")
            return claimed
        }
    }
}

/** Whether one of these files is a readable .phbin descriptor that passes [predicate]. */
fun List<File>.hasPhbinDescriptorMatching(predicate: (OsDescriptorFile) -> Boolean): Boolean =
    any { file ->
        file.extension.equals("phbin", ignoreCase = true) &&
            runCatching { predicate(OsDescriptorFile(file.toPath())) }
                .onFailure { Logger.warn("Could not read descriptor ${file.name}: ${it.message}") }
                .getOrDefault(false)
    }
