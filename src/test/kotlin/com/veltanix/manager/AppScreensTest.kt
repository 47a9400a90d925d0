/*
 * The app's screens as main joins them: Koin with appModules, App() in a window-sized test scene,
 * against the simulated receiver. Covers the start and left panel (A1, A2), the dashboard with its
 * banners and language picker (C1-C4) and the connection screen with its card and rename (I3-I5).
 */
package com.veltanix.manager

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.DesktopComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runDesktopComposeUiTest
import androidx.compose.ui.test.waitUntilAtLeastOneExists
import androidx.compose.ui.test.waitUntilDoesNotExist
import androidx.navigation3.runtime.NavBackStack
import com.veltanix.manager.features.app_localization.AppLocaleService
import com.veltanix.manager.features.app_navigation.EssentialCustomizeScreenRouteKey
import com.veltanix.manager.features.app_navigation.EssentialDashboardScreenRouteKey
import com.veltanix.manager.features.app_navigation.EssentialSettingsScreenRouteKey
import com.veltanix.manager.features.app_navigation.EssentialUpdateScreenRouteKey
import com.veltanix.manager.features.app_navigation.HomeEssentialSubRouteKey
import com.veltanix.manager.features.app_navigation.Navigator
import com.veltanix.manager.features.app_update.redux.AppUpdateState.AppUpdateStatus.AppUpdateAvailable
import com.veltanix.manager.features.app_update.redux.AppUpdateViewModel
import com.veltanix.manager.features.essential_update.redux.EssentialUpdateState.UpdateStatus.UpdateAvailable
import com.veltanix.manager.features.essential_update.redux.EssentialUpdateViewModel
import com.veltanix.manager.features.essential_usb.stopStartedProgram
import com.veltanix.manager.product.phaseessential.PhaseEssential
import com.veltanix.manager.product.phaseessential.resources.PhaseEssentialRes
import com.veltanix.manager.product.phaseessential.resources.essential_settings_tab_pairing
import com.veltanix.phase_manager.resources.Res
import com.veltanix.phase_manager.resources.dashboard_banner_new_app_update
import com.veltanix.phase_manager.resources.dashboard_banner_new_update
import com.veltanix.phase_manager.resources.remote
import com.veltanix.sdk.product.essential.sim.SimulatedReceiver
import java.util.Locale
import org.jetbrains.compose.resources.getString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.koin.compose.KoinContext
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.qualifier.named

/**
 * Each test runs setUp, then app() to start a fresh Koin and compose scene, then its body, then
 * tearDown. Simulated receiver state, the data folder and the JVM locale are prepared before every
 * test and restored after it.
 */
@OptIn(ExperimentalTestApi::class)
class AppScreensTest {
    /**
     * JUnit gives every test a new empty folder and deletes it afterwards. setUp points
     * app.dataDir at it, so the onboarded file and anything written there belong to one test only.
     */
    @get:Rule
    val dataDir = TemporaryFolder()
    /**
     * JUnit builds a new instance for each test method, so this captures the locale before setUp
     * changes it. tearDown puts it back.
     */
    private val startLocale = Locale.getDefault()

    @Before
    fun setUp() {
        // This is set before app() starts Koin. The onboarded file written next is only relevant
        // if the app reads its data from this folder.
        System.setProperty("app.dataDir", dataDir.root.path)
        // The receiver has been onboarded before, so the app opens on its home.
        dataDir.newFile("onboarded-devices.txt").writeText(SERIAL)
        // English is set so that the literal texts searched below, such as "Switch device",
        // "Customize" and "English", match. It also fixes what getString and uppercase() return in
        // the tests.
        Locale.setDefault(Locale.ENGLISH)
        // SimulatedReceiver is reached statically and shared between tests. It is reset in each
        // setUp, and the rename test later reads its state directly.
        SimulatedReceiver.reset("")
    }

    @After
    fun tearDown() {
        stopStartedProgram()
        // System properties are JVM-wide. Only the banner test sets this one, and clearing it
        // keeps the update banner out of later tests.
        System.clearProperty("app.update.available")
        Locale.setDefault(startLocale)
    }

    /** Starts Koin as main does, shows App() and waits for the receiver's serial on the dashboard. */
    private fun app(test: suspend DesktopComposeUiTest.(Koin) -> Unit) = runDesktopComposeUiTest(1400, 900) {
        // The test receives this same Koin, so it can read the Navigator, back stacks and view
        // models that the running UI uses.
        val koin = startKoin { modules(appModules(emptyList())) }.koin
        // KoinContext makes App() resolve its dependencies from the Koin started just above.
        setContent { KoinContext(koin) { App() } }
        // substring is needed because the serial appears inside longer texts, such as the "name ·
        // serial" row checked later. Every test body starts only once the serial is on screen.
        await(hasText(SERIAL, substring = true))
        test(koin)
    }

    /**
     * A wait that passes TIMEOUT fails the test instead of hanging.
     */
    private fun ComposeUiTest.await(matcher: SemanticsMatcher) = waitUntilAtLeastOneExists(matcher, TIMEOUT)

    /**
     * This polls a plain Kotlin condition, for state that lives outside the semantics tree, such
     * as Koin services and the navigator.
     */
    private fun ComposeUiTest.awaitTrue(condition: () -> Boolean) = waitUntil(timeoutMillis = TIMEOUT, condition = condition)

    @Test
    fun opensOnTheFamilyHomeWhoseLeftPanelOpensEachSubScreen() = app { koin ->
        val navigator = koin.get<Navigator>()
        // The qualifier must match the name the app's modules register. Otherwise Koin cannot
        // resolve this stack and the test fails here.
        val subStack = koin.get<NavBackStack<HomeEssentialSubRouteKey>>(named("home_essential_sub_back_stack"))
        // The top back stack holds exactly the home route. Sub-screens are pushed onto the
        // separate sub stack, as the last assertion shows.
        assertEquals(listOf(PhaseEssential.routes.home), navigator.topBackStack.toList())
        onNodeWithText("Switch device").assertExists()
        onNodeWithText("Customize").performClick()
        // The test waits for a text only the customize screen shows before checking the route, so
        // the assertion runs after navigation has been drawn.
        await(hasText("Copy to deck B"))
        assertEquals(EssentialCustomizeScreenRouteKey, navigator.routeKeyFlow.value)
        onNodeWithText("Settings").performClick()
        // The settings tab label comes from the product's string resources, read under the English
        // locale set in setUp.
        await(hasText(getString(PhaseEssentialRes.string.essential_settings_tab_pairing)))
        assertEquals(EssentialSettingsScreenRouteKey, navigator.routeKeyFlow.value)
        assertEquals(EssentialSettingsScreenRouteKey, subStack.last())
    }

    /**
     * Both remotes' labels are the remote resource text upper-cased under the English default
     * locale, e.g. "REMOTE A". The two percentages are values the reset simulated device shows.
     */
    @Test
    fun dashboardShowsReceiverAndBothRemotesAndItsLanguagePickerSetsTheLocale() = app { koin ->
        val remote = getString(Res.string.remote).uppercase()
        await(hasText("$remote A"))
        await(hasText("$remote B"))
        await(hasText("82%"))
        await(hasText("76%"))
        // The picker is opened through its current label and Deutsch is then chosen. The result is
        // checked on AppLocaleService rather than on screen texts.
        onNodeWithText("English").performClick()
        onNodeWithText("Deutsch").performClick()
        awaitTrue { koin.get<AppLocaleService>().locale.value == Locale.GERMAN }
    }

    @Test
    fun updateBannersShowTheNewVersionsOpenTheUpdateScreenAndHideWhenDismissed() {
        // This must be in place before app() starts Koin and App(). The same version string is
        // then expected inside the app banner.
        System.setProperty("app.update.available", "9.9.9")
        app { koin ->
            val navigator = koin.get<Navigator>()
            val updates = koin.get<EssentialUpdateViewModel>()
            // The firmware version is read from the update view model rather than hard-coded. Only
            // its leading "6" is asserted.
            awaitTrue { updates.state.value.status is UpdateAvailable }
            val version = (updates.state.value.status as UpdateAvailable).versionName
            assertTrue(version, version.startsWith("6"))
            // Both banner texts are built from the same resources and arguments the UI uses, so
            // hasText can match them exactly.
            val firmwareBanner = getString(Res.string.dashboard_banner_new_update, version)
            val appBanner = getString(Res.string.dashboard_banner_new_app_update, "9.9.9")
            await(hasText(firmwareBanner))
            await(hasText(appBanner))

            // Each banner has a Dismiss button, so the ancestor matcher picks the one inside the
            // app banner. onNode fails when more than one node matches.
            onNode(hasContentDescription("Dismiss") and hasAnyAncestor(hasText(appBanner))).performClick()
            waitUntilDoesNotExist(hasText(appBanner), TIMEOUT)
            // Dismissing does not clear the status; it keeps AppUpdateAvailable with dismissed =
            // true.
            assertEquals(AppUpdateAvailable(dismissed = true), koin.get<AppUpdateViewModel>().state.value.status)

            // Clicking the firmware banner opens the update screen without dismissing it. The
            // banner is still found after returning to the dashboard.
            onNodeWithText(firmwareBanner).performClick()
            awaitTrue { navigator.routeKeyFlow.value == EssentialUpdateScreenRouteKey }
            // runOnIdle calls the navigator once the UI is idle, on the test's UI thread.
            runOnIdle { navigator.goTo(EssentialDashboardScreenRouteKey) }
            await(hasText(firmwareBanner))
            onNode(hasContentDescription("Dismiss") and hasAnyAncestor(hasText(firmwareBanner))).performClick()
            waitUntilDoesNotExist(hasText(firmwareBanner), TIMEOUT)
        }
    }

    /**
     * This follows the connection screen: list row, receiver card, rename, Back, then Open, which
     * returns to home.
     */
    @Test
    fun switchDeviceListsTheReceiverWithItsCardRenamesItAndReturnsHome() = app { koin ->
        val navigator = koin.get<Navigator>()
        onNodeWithText("Switch device").performClick()
        // The row joins the product's displayName and the serial with " · ".
        val row = "${PhaseEssential.displayName} · $SERIAL"
        await(hasText(row))
        // The card draws the receiver view only from a snapshot; without one it shows a fixed picture.
        await(hasContentDescription("Phase Essential receiver"))

        // onNode needs exactly one match, so this relies on the screen having a single text field.
        onNode(hasSetTextAction()).performTextInput("Booth Left")
        onNodeWithText("Rename").performClick()
        await(hasText("Renamed"))
        // The new name reaches the simulated device's stored name, not just the screen.
        assertEquals("Booth Left", SimulatedReceiver.state.userStorage.phaseName)

        onNodeWithText("Back").performClick()
        // After Back, the top stack is again only the home route. The home screen shows the new
        // name next to the serial.
        awaitTrue { navigator.topBackStack.toList() == listOf(PhaseEssential.routes.home) }
        await(hasText("Booth Left", substring = true))
        await(hasText(SERIAL, substring = true))

        onNodeWithText("Switch device").performClick()
        onNodeWithText("Open").performClick()
        // Opening the receiver that is already shown leaves the top stack as the single home
        // route.
        awaitTrue { navigator.topBackStack.toList() == listOf(PhaseEssential.routes.home) }
    }

    private companion object {
        /**
         * This must be the serial the simulated receiver reports. setUp marks it onboarded, and
         * app() waits for it on screen.
         */
        const val SERIAL = "VXR2400123"
        /**
         * This one timeout, in milliseconds, is used for every wait in these tests.
         */
        const val TIMEOUT = 15_000L
    }
}
