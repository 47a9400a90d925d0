/*
 * The app's onboarding: the first time a device of a family connects, the family's tutorial steps
 * are shown (video address and subtitle text), then its firmware is installed through the family's
 * installer, and the app goes on to the family's home. Onboarded serials are kept in a file.
 */
package com.veltanix.manager.features.phase_onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.veltanix.manager.features.app_navigation.Navigator
import com.veltanix.manager.features.app_navigation.TopRouteKey
import com.veltanix.manager.features.phase_onboarding.redux.DjSoftware
import com.veltanix.manager.product.ProductFamily
import com.veltanix.manager.utils.FileLocations
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.serialization.Serializable
import org.koin.compose.getKoin
import org.koin.compose.koinInject
import org.koin.core.Koin
import org.koin.core.qualifier.named
import java.nio.file.Files

/** Onboarding of the device [serialNumber] of the family named [familyName]. */
@Serializable
data class OnboardingRouteKey(val familyName: String, val serialNumber: String) : TopRouteKey

private val onboardedFile get() = FileLocations.appDataFolder().resolve("onboarded-devices.txt")

private fun onboarded(): Set<String> = runCatching { Files.readAllLines(onboardedFile).toSet() }.getOrDefault(emptySet())

private fun markOnboarded(serial: String) {
    Files.createDirectories(onboardedFile.parent)
    Files.write(onboardedFile, (onboarded() + serial).toList())
}

/** Opens the onboarding when a device of one of [families] connects for the first time. */
suspend fun Koin.startOnboardingOnFirstConnection(family: ProductFamily, navigator: Navigator) {
    getOrNull<ProductOnboarding>(named(family.name))?.connectedSerial?.filterNotNull()?.collect { serial ->
        if (serial.isNotBlank() && serial !in onboarded()) navigator.goTo(OnboardingRouteKey(family.name, serial))
    }
}

@Composable
fun OnboardingScreen(key: OnboardingRouteKey, families: List<ProductFamily>) {
    val koin = getKoin()
    val navigator = koinInject<Navigator>()
    val family = families.first { it.name == key.familyName }
    val tutorials = remember { koin.getOrNull<ProductTutorials>(named(family.name)) }
    val installer = remember { koin.get<OnboardingFamilyInstaller>(named(family.name)) }
    val tab = DjSoftware.entries.first()
    var step by remember { mutableStateOf(0) }
    var progress by remember { mutableStateOf<Float?>(null) }
    var result by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().padding(32.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text("Welcome to your ${family.displayName} (${key.serialNumber})")
        if (tutorials != null && step < tutorials.stepCount) {
            val subtitles by produceState<String?>(null, step) {
                // The families number their tutorial steps from 1.
                val language = tutorials.subtitleLanguages(step + 1, tab).firstOrNull()
                value = language?.let { tutorials.subtitleFile(step + 1, tab, it)?.decodeToString() }
            }
            Text("Tutorial ${step + 1} of ${tutorials.stepCount}: ${tutorials.videoUrl(step + 1, tab).orEmpty()}")
            subtitles?.let { Text(it) }
            Button(onClick = { step++ }) { Text("Next") }
        } else if (result == null) {
            Text("Installing the firmware")
            LinearProgressIndicator({ progress ?: 0f }, Modifier.fillMaxWidth())
            LaunchedEffect(key) {
                result = installer.install(key.serialNumber) { progress = it }
                    .fold({ "Firmware ready: ${it.name.lowercase().replace('_', ' ')}" }, { "Install failed: ${it.message}" })
            }
        } else {
            Text(result!!)
            Button(onClick = {
                markOnboarded(key.serialNumber)
                family.routes?.let { navigator.goTo(it.home, clearBackStack = true) }
            }) { Text("Continue") }
        }
    }
}
