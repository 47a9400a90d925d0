/*
 * The app's language. setLocale makes the locale the JVM default, which Compose resources read
 * for their strings, keeps it in <app data>/locale.properties for the next start, and publishes
 * it; ProvideAppLocale rebuilds the content under it when it changes, since strings already
 * composed do not follow a new default by themselves.
 */
package com.veltanix.manager.features.app_localization

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import com.veltanix.logger.Logger
import com.veltanix.manager.utils.FileLocations
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import java.util.Properties

class AppLocaleService(
    private val file: Path = FileLocations.appDataFolder().resolve("locale.properties"),
) {
    private val current = MutableStateFlow(Locale.getDefault())
    val locale: StateFlow<Locale> = current.asStateFlow()

    init {
        runCatching { read().getProperty(KEY_LOCALE) }.getOrNull()?.let { apply(Locale.forLanguageTag(it)) }
    }

    /** Switches the app to [locale]; it is stored as the last choice and as [userId]'s choice. */
    fun setLocale(locale: Locale, userId: String?) {
        apply(locale)
        runCatching {
            val properties = read()
            properties.setProperty(KEY_LOCALE, locale.toLanguageTag())
            if (userId != null) properties.setProperty("$KEY_LOCALE.$userId", locale.toLanguageTag())
            Files.createDirectories(file.parent)
            Files.newBufferedWriter(file).use { properties.store(it, null) }
        }.onFailure { Logger.warn("Could not save the app locale: ${it.message}") }
        Logger.info("App locale set to ${locale.toLanguageTag()}")
    }

    private fun apply(locale: Locale) {
        Locale.setDefault(locale)
        current.value = locale
    }

    private fun read() = Properties().apply {
        if (Files.exists(file)) Files.newBufferedReader(file).use { load(it) }
    }

    private companion object {
        const val KEY_LOCALE = "locale"
    }
}

/** Shows [content] in the app locale, composing it anew when the locale changes. */
@Composable
fun ProvideAppLocale(service: AppLocaleService, content: @Composable () -> Unit) {
    key(service.locale.collectAsState().value) { content() }
}
