/*
 * Onboarding as the program joins it (I8): the family's installer brings the simulated receiver
 * and its docked remotes to the bundled release, then confirms them up to date; the tutorials give
 * two steps with their subtitles; App() on a fresh data folder runs the onboarding screen to home;
 * in French, a failed install shows French subtitles first, is not recorded and can be retried.
 */
package com.veltanix.manager.features.phase_onboarding

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runDesktopComposeUiTest
import androidx.compose.ui.test.waitUntilAtLeastOneExists
import com.veltanix.manager.App
import com.veltanix.manager.appModules
import com.veltanix.manager.features.app_navigation.Navigator
import com.veltanix.manager.features.essential_usb.SimulatedReceiverApp
import com.veltanix.manager.features.essential_usb.awaitView
import com.veltanix.manager.features.essential_usb.statusFirmwareVersionOrNull
import com.veltanix.manager.features.essential_usb.stopStartedProgram
import com.veltanix.manager.features.phase_onboarding.OnboardingFamilyInstaller.InstallOutcome
import com.veltanix.manager.features.phase_onboarding.redux.DjSoftware
import com.veltanix.manager.product.phaseessential.PhaseEssential
import com.veltanix.manager.product.phaseessential.PhaseEssentialTutorials
import com.veltanix.sdk.product.essential.sim.SimulatedReceiver
import java.nio.file.Files
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.compose.KoinContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.qualifier.named

class EssentialOnboardingTest {
    /**
     * Captured when the test class is built, so tearDown can put the default locale back if a test
     * changes it and French does not carry over into later tests.
     */
    private val defaultLocale = Locale.getDefault()

    @After
    fun tearDown() {
        // Works whether or not Koin is still running, so it covers both the SimulatedReceiverApp
        // test that already closed its program and the Compose tests that start Koin themselves.
        stopStartedProgram()
        Locale.setDefault(defaultLocale)
    }

    @Test
    fun installerUpdatesTheOnboardedReceiverAndConfirmsItUpToDate() = runBlocking<Unit> {
        // The "remotes=docked" flag resets the simulated receiver with both remotes docked, and
        // use closes the app's scope and Koin at the end.
        SimulatedReceiverApp("remotes=docked").use { app ->
            val installer = GlobalContext.get().get<OnboardingFamilyInstaller>(named(PhaseEssential.name))
            // receiver() is awaited only so the service has read the device first; the serial
            // itself comes straight from the simulated state.
            val serial = app.receiver().let { SimulatedReceiver.state.serial }
            val remotes = listOf(app.service.remoteLeftState(), app.service.remoteRightState())
            // Both remotes start on 5.5, and waiting here makes sure the service has read them
            // before the installer is asked anything.
            remotes.forEach { it.awaitView("5.5") { r -> r?.version } }
            assertFalse(installer.isConfirmedUpToDate(serial))
            // A serial no receiver has gives a failed Result rather than an exception.
            assertTrue(installer.install("VXR0000000") {}.isFailure)

            // The list is thread-safe because the progress callback may run on another thread than
            // this test.
            val progress = CopyOnWriteArrayList<Float>()
            assertEquals(InstallOutcome.FIRMWARE_UPDATED, installer.install(serial) { progress += it }.getOrThrow())
            // The list is shown in the failure message, and a maximum above 0.5 proves progress
            // went past halfway.
            assertTrue("$progress", progress.max() > 0.5f)
            remotes.forEach { it.awaitView("6.0") { r -> r?.version } }
            // Both versions are checked as one pair, so a failure shows the status firmware and
            // the nrf version together.
            app.service.receiverState().awaitView("6.0" to "6.0") { it?.statusFirmwareVersionOrNull to it?.nrfVersion }
            assertTrue(installer.isConfirmedUpToDate(serial))
        }
    }

    @Test
    fun tutorialsGiveTwoStepsWhoseSubtitlesLoad() = runBlocking<Unit> {
        val tab = DjSoftware.entries.first()
        assertEquals(2, PhaseEssentialTutorials.stepCount)
        for (step in 1..2) {
            assertTrue(PhaseEssentialTutorials.videoUrl(step, tab)!!.startsWith("https://"))
            for (language in PhaseEssentialTutorials.subtitleLanguages(step, tab)) {
                // orEmpty turns a missing file into a failed assertion naming the step and
                // language, not a NullPointerException.
                val srt = PhaseEssentialTutorials.subtitleFile(step, tab, language)?.decodeToString().orEmpty()
                assertTrue("$step $language", "-->" in srt)
            }
        }
        // Step 3 is past stepCount, so no subtitle file exists for it.
        assertNull(PhaseEssentialTutorials.subtitleFile(3, tab, "en"))
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun aNewReceiverIsOnboardedThroughTheTutorialsAndInstallThenGoesHome() = runDesktopComposeUiTest(1400, 900) {
        val dataDir = Files.createTempDirectory("onboarding")
        // A fresh data folder has no onboarded-devices.txt, so the simulated receiver counts as
        // new and onboarding opens.
        System.setProperty("app.dataDir", dataDir.toString())
        SimulatedReceiver.reset("")
        val koin = startKoin { modules(appModules(emptyList())) }.koin
        val navigator = koin.get<Navigator>()
        setContent { KoinContext(koin) { App() } }
        waitUntilAtLeastOneExists(hasText("Welcome to your", substring = true), TIMEOUT)
        // The screen on top is the onboarding route keyed by family name and receiver serial.
        assertEquals(OnboardingRouteKey(PhaseEssential.name, SimulatedReceiver.state.serial), navigator.topBackStack.last())
        for (subtitle in listOf("Dock both remotes", "Spin each remote")) {
            waitUntilAtLeastOneExists(hasText(subtitle, substring = true), TIMEOUT)
            onNodeWithText("Next").performClick()
        }
        // The wait is four times TIMEOUT (60 s) because the install must flash the receiver and
        // remotes.
        waitUntilAtLeastOneExists(hasText("Firmware ready: firmware updated"), 4 * TIMEOUT)
        onNodeWithText("Continue").performClick()
        // After Continue, the whole back stack must be only the family's home route.
        waitUntil(timeoutMillis = TIMEOUT) { navigator.topBackStack.toList() == listOf(PhaseEssential.routes.home) }
        assertTrue(SimulatedReceiver.state.serial in Files.readAllLines(dataDir.resolve("onboarded-devices.txt")))
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun aFailedInstallIsNotRecordedAndOffersHelpAndARetry() = runDesktopComposeUiTest(1400, 900) {
        val dataDir = Files.createTempDirectory("onboarding")
        System.setProperty("app.dataDir", dataDir.toString())
        // A locale.properties in the data folder puts the app in French, which is why the
        // subtitles below are French while the buttons are found by their English text.
        Files.writeString(dataDir.resolve("locale.properties"), "locale=fr\n")
        // The "flash-fail" flag makes the simulated install fail.
        SimulatedReceiver.reset("flash-fail")
        val koin = startKoin { modules(appModules(emptyList())) }.koin
        setContent { KoinContext(koin) { App() } }
        for (subtitle in listOf("Posez les deux", "Faites tourner")) {
            waitUntilAtLeastOneExists(hasText(subtitle, substring = true), TIMEOUT)
            onNodeWithText("Next").performClick()
        }
        waitUntilAtLeastOneExists(hasText("Install failed", substring = true), 4 * TIMEOUT)
        onNodeWithText(koin.get<ProductOnboarding>(named(PhaseEssential.name)).installFailedHelpUrl).assertExists()
        // A failed install must leave no record, so the file is not even created.
        assertFalse(Files.exists(dataDir.resolve("onboarded-devices.txt")))
        // Clearing the flag on the shared simulated state lets the retry succeed.
        SimulatedReceiver.state.flashFail = false
        onNodeWithText("Retry").performClick()
        waitUntilAtLeastOneExists(hasText("Firmware ready: firmware updated"), 4 * TIMEOUT)
    }

    private companion object {
        /**
         * In milliseconds, as waitUntil and waitUntilAtLeastOneExists expect.
         */
        const val TIMEOUT = 15_000L
    }
}
