/*
 * The app's onboarding: the first time a device of a family connects, the family's device picture is
 * shown over its accent glow with the tutorial steps (video link and subtitle text in the app's
 * language), then its firmware is installed through the family's installer, and once the device is
 * confirmed up to date the app goes on to the family's home. A failed install offers the family's
 * help link and a retry. Onboarded serials are kept in a file.
 */
package com.veltanix.manager.features.phase_onboarding

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.veltanix.manager.features.app_localization.AppLocaleService
import com.veltanix.manager.features.app_navigation.Navigator
import com.veltanix.manager.features.app_navigation.TopRouteKey
import com.veltanix.manager.features.app_theme.AppThemeService
import com.veltanix.manager.features.phase_onboarding.OnboardingFamilyInstaller.InstallOutcome
import com.veltanix.manager.features.phase_onboarding.redux.DjSoftware
import com.veltanix.manager.product.ProductFamily
import com.veltanix.manager.ui_components.phase.product.ProductDeviceVisual
import com.veltanix.manager.utils.FileLocations
import com.veltanix.manager.utils.applyHandCursor
import com.veltanix.manager.utils.circularDualGradient
import com.veltanix.manager.utils.openLinkInBrowser
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.Serializable
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.getKoin
import org.koin.compose.koinInject
import org.koin.core.Koin
import org.koin.core.qualifier.named
import java.nio.file.Files
import kotlin.time.Duration.Companion.seconds

/** Onboarding of the device [serialNumber] of the family named [familyName]. */
@Serializable
data class OnboardingRouteKey(val familyName: String, val serialNumber: String) : TopRouteKey

/**
 * Resolved again on every read through the getter, so it always follows
 * FileLocations.appDataFolder(). The file holds one serial per line.
 */
private val onboardedFile get() = FileLocations.appDataFolder().resolve("onboarded-devices.txt")

/**
 * Any read failure, including a missing file, gives an empty set, so every device then counts as
 * not yet onboarded. Repeated lines collapse into one entry.
 */
private fun onboarded(): Set<String> = runCatching { Files.readAllLines(onboardedFile).toSet() }.getOrDefault(emptySet())

private fun markOnboarded(serial: String) {
    // Files.write fails when the folder is missing, so the folder is made first; an existing
    // folder is left as it is.
    Files.createDirectories(onboardedFile.parent)
    // The whole list is rewritten with the new serial added. The set union keeps each serial
    // listed once, so marking the same serial twice leaves the file's lines unchanged.
    Files.write(onboardedFile, (onboarded() + serial).toList())
}

/** Opens the onboarding when a device of one of [families] connects for the first time. */
suspend fun Koin.startOnboardingOnFirstConnection(family: ProductFamily, navigator: Navigator) {
    // Without a ProductOnboarding bound under the family's name, this returns at once. Otherwise
    // it collects until cancelled, drops null serials and re-reads the file for each serial, so a
    // serial marked during the session no longer opens the screen.
    getOrNull<ProductOnboarding>(named(family.name))?.connectedSerial?.filterNotNull()?.collect { serial ->
        if (serial.isNotBlank() && serial !in onboarded()) navigator.goTo(OnboardingRouteKey(family.name, serial))
    }
}

/** The cue texts of an SRT subtitle file, without the cue numbers and timings. */
private fun srtCueText(srt: String): String =
    srt.lines().filterNot { it.isBlank() || it.trim().toIntOrNull() != null || "-->" in it }.joinToString("\n")

@Composable
private fun Link(url: String) {
    Text(url, Modifier.applyHandCursor().clickable { openLinkInBrowser(url) }, color = MaterialTheme.colorScheme.primary)
}

@Composable
fun OnboardingScreen(key: OnboardingRouteKey, families: List<ProductFamily>) {
    val koin = getKoin()
    val navigator = koinInject<Navigator>()
    // Throws when no family in the list has the key's family name.
    val family = families.first { it.name == key.familyName }
    // These lookups are remembered without keys, so they run once while the screen stays composed.
    // Tutorials and visual may be absent, but get throws for the installer and onboarding if the
    // family binds none.
    val tutorials = remember { koin.getOrNull<ProductTutorials>(named(family.name)) }
    val installer = remember { koin.get<OnboardingFamilyInstaller>(named(family.name)) }
    val onboarding = remember { koin.get<ProductOnboarding>(named(family.name)) }
    val visual = remember { koin.getOrNull<ProductDeviceVisual>(named(family.name)) }
    val theme by koinInject<AppThemeService>().themeState.collectAsState()
    // Only the language part of the locale is used, e.g. "fr".
    val language = koinInject<AppLocaleService>().locale.collectAsState().value.language
    val scope = rememberCoroutineScope()
    // Always the first declared entry, REKORDBOX, so the videos and subtitles come from that tab.
    val tab = DjSoftware.entries.first()
    var step by remember { mutableStateOf(0) }
    var progress by remember { mutableStateOf<Float?>(null) }
    var result by remember { mutableStateOf<Result<InstallOutcome>?>(null) }
    val themeColors = theme.primaryColor to theme.preferredBackground.accentColor
    val (left, right) = visual?.rememberAccentColors(themeColors.first, themeColors.second) ?: themeColors
    // True after the last tutorial, or at once without tutorials, until the install gives a
    // result. It gates the dashboard warm-up below.
    val installing = (tutorials == null || step >= tutorials.stepCount) && result == null
    Box(Modifier.fillMaxSize().circularDualGradient(left, right, 0.25f)) {
        if (installing) onboarding.DashboardGpuWarmup()
        Column(Modifier.fillMaxSize().padding(32.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            visual?.OnboardingRender(DEVICE_SIZE, 1f, Modifier)
            Column(Modifier.offset(y = visual?.onboardingContentOffset ?: 0.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Text("Welcome to your ${family.displayName} (${key.serialNumber})")
                // Tutorials take precedence, then the install while no result is set, then the
                // success or failure view.
                if (tutorials != null && step < tutorials.stepCount) {
                    // The families number their tutorial steps from 1.
                    val languages = tutorials.subtitleLanguages(step + 1, tab)
                    // With app language "de" and subtitles in ["en", "fr"], "en" is used. An empty
                    // list gives null, and no subtitles are shown.
                    val subtitleLanguage = language.takeIf { it in languages } ?: languages.firstOrNull()
                    // Keyed on step and language, so the load restarts when either changes. The
                    // state itself is not reset, so the previous text stays until the new load
                    // sets a value.
                    val subtitles by produceState<String?>(null, step, subtitleLanguage) {
                        // For example, the lines "1", "00:00:01,000 --> 00:00:03,000", "Hello", ""
                        // become "Hello"; a cue line made only of a number is dropped as well.
                        value = subtitleLanguage?.let { tutorials.subtitleFile(step + 1, tab, it)?.decodeToString()?.let(::srtCueText) }
                    }
                    Text("Tutorial ${step + 1} of ${tutorials.stepCount}")
                    tutorials.videoUrl(step + 1, tab)?.let { Link(it) }
                    subtitles?.let { Text(it) }
                    // Past the last step, this turns installing on and shows the install branch.
                    Button(onClick = { step++ }) { Text("Next") }
                } else if (result == null) {
                    Text("Installing the firmware")
                    onboarding.installingDescription?.let { Text(stringResource(it)) }
                    // A flash-only bar shows the flash progress alone; otherwise it runs through the whole install.
                    when {
                        // The bar becomes determinate once the installer has reported. The lambda
                        // reads progress on each draw, and ?: 0f covers the nullable state.
                        progress != null -> LinearProgressIndicator({ progress ?: 0f }, Modifier.fillMaxWidth())
                        // Before the first report an indeterminate bar runs, except for flash-only
                        // families, which show no bar until the flash reports.
                        !onboarding.installBarShowsFlashOnly -> LinearProgressIndicator(Modifier.fillMaxWidth())
                    }
                    val ready = onboarding.rememberInstallReady()
                    // Nothing runs until ready is true, and a change of ready or key cancels and
                    // restarts the effect. Setting result leaves this branch and disposes the
                    // effect, so Retry enters it again and starts a fresh install.
                    LaunchedEffect(key, ready) {
                        if (ready) result = installer.install(key.serialNumber) { progress = it }.mapCatching { outcome ->
                            // The device restarts after a flash and its state catches up; it counts once confirmed.
                            if (outcome == InstallOutcome.FIRMWARE_UPDATED) checkNotNull(withTimeoutOrNull(CONFIRM_TIMEOUT) {
                                while (!installer.isConfirmedUpToDate(key.serialNumber)) delay(CONFIRM_INTERVAL)
                            }) { "the device was not confirmed up to date" }
                            outcome
                        }
                    }
                } else result!!.onSuccess {
                    // FIRMWARE_ALREADY_UP_TO_DATE reads "firmware already up to date".
                    Text("Firmware ready: ${it.name.lowercase().replace('_', ' ')}")
                    // The serial is written before the warm-up, so it stays onboarded even if
                    // navigation never follows. A family without routes stays on this screen.
                    Button(onClick = {
                        markOnboarded(key.serialNumber)
                        scope.launch {
                            onboarding.prewarmDashboard()
                            family.routes?.let { navigator.goTo(it.home, clearBackStack = true) }
                        }
                    }) { Text("Continue") }
                }.onFailure {
                    Text("Install failed: ${it.message}")
                    Link(onboarding.installFailedHelpUrl)
                    // Clearing progress too makes the next attempt start again from the
                    // indeterminate or empty bar.
                    Button(onClick = { progress = null; result = null }) { Text("Retry") }
                }
            }
        }
    }
}

private val DEVICE_SIZE = 280.dp
private val CONFIRM_TIMEOUT = 60.seconds
private val CONFIRM_INTERVAL = 1.seconds
