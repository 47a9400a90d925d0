/*
 * Checks the customize view model against the simulated device. Picked colours reach the live
 * settings, are saved after an idle pause or when the model is cleared, read back through receiver
 * commands, are logged as events and set the theme accent. The second test checks the family's
 * theme contributor, with the test itself forwarding its colour to AppThemeService.
 */
package com.veltanix.manager.features.essential_customize.redux

import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModelStore
import com.veltanix.manager.features.app_exit.PendingDeviceSaves
import com.veltanix.manager.features.app_theme.AppThemeService
import com.veltanix.manager.features.app_theme.ThemeContributor
import com.veltanix.manager.features.app_theme.ThemePreference
import com.veltanix.manager.features.essential_actions.getRemoteSettings
import com.veltanix.manager.features.essential_actions.getUsbInfo
import com.veltanix.manager.features.essential_actions.updateRemoteColor
import com.veltanix.manager.features.essential_monitoring.SimKoinRule
import com.veltanix.manager.features.essential_usb.EssentialLedWriteStage
import com.veltanix.manager.product.phaseessential.PhaseEssential
import com.veltanix.sdk.product.essential.DeckId
import com.veltanix.sdk.product.essential.sim.SimulatedReceiver
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.koin.core.qualifier.named
import com.veltanix.sdk.product.essential.parsers.Color as LedColor

class EssentialCustomizeViewModelTest {
    @get:Rule
    val sim = SimKoinRule()

    /**
     * This polls every 20 ms. withTimeout ends it with a timeout exception after 10 seconds, which
     * fails the test.
     */
    private suspend fun until(check: () -> Boolean) = withTimeout(10.seconds) { while (!check()) delay(20) }

    @Test
    fun pickedColoursAreWrittenSavedAfterIdleOrOnLeavingReadBackAndLogged() = runBlocking {
        val vm = sim.koin.get<EssentialCustomizeViewModel>()
        // Placing the model in a ViewModelStore lets clear() end it the way a screen's lifecycle
        // would. A second clear() in finally finds the store already empty.
        val store = ViewModelStore().apply { put("customize", vm) }
        try {
            // As the screen route does, once the enhancers (started on Main) run.
            withContext(Dispatchers.Main) { vm.dispatch(EssentialCustomizeAction.SetScreenOpen(true)) }
            // Picks are sent only after both decks report that they can take colours.
            withTimeout(10.seconds) { vm.state.first { s -> s.receiver?.isConnected == true && DeckId.entries.all { s.remote(it).canEditColors } } }
            val red = List(4) { Color(255, 0, 0) }
            vm.dispatch(EssentialCustomizeAction.SelectRemoteColors(DeckId.A, red))
            // The copy action writes the same red list onto deck B.
            vm.dispatch(EssentialCustomizeAction.CopyRemoteColors(DeckId.B, red))
            vm.dispatch(EssentialCustomizeAction.SelectUsbLedColor(Color(0, 255, 0)))
            val ledRed = List(4) { LedColor(255, 0, 0) }
            val dev = SimulatedReceiver.state
            until { dev.live.settingsB.colors == ledRed && dev.live.usbLed == LedColor(0, 255, 0) }
            // Straight after the live write, saved deck A still differs, because saving waits for
            // a pause.
            assertNotEquals(ledRed, dev.saved.settingsA.colors)
            // Saved catches up with live without any further action.
            until { dev.saved == dev.live }
            val receiver = vm.state.value.receiver!!.executor
            // Both decks read back red through the receiver commands.
            assertEquals(ledRed to ledRed, receiver.getRemoteSettings().getOrThrow().let { it.first.colors to it.second.colors })
            assertEquals(LedColor(0, 255, 0), receiver.getUsbInfo().getOrThrow().ledColor)
            // Colours are logged as hex with the deck id in lower case, e.g. #FF0000 and
            // deck_id=b.
            assertEquals(
                "phase_ess_customize_remote_colors_triggered {deck_id=b, color_type=solid, colors=#FF0000,#FF0000,#FF0000,#FF0000}",
                sim.awaitEvent("phase_ess_customize_remote_colors_triggered {deck_id=b"),
            )
            assertEquals(
                "phase_ess_customize_receiver_usb_led_color_triggered {color=#00FF00}",
                sim.awaitEvent("phase_ess_customize_receiver_usb_led"),
            )
            // The app theme's primary colour follows the picked red.
            assertEquals(Color(255, 0, 0), sim.koin.get<AppThemeService>().themeState.value.primaryColor)
            // Leaving the screen's model saves at once, and the app's exit waits for that save.
            vm.dispatch(EssentialCustomizeAction.SelectRemoteColors(DeckId.A, List(4) { Color(0, 0, 255) }))
            // The test waits for the blue to reach live first, so clearing the store has an
            // unsaved change to save.
            until { dev.live.settingsA.colors[0] == LedColor(0, 0, 255) }
            store.clear()
            sim.koin.get<PendingDeviceSaves>().awaitSaves()
            assertEquals(dev.live, dev.saved)
        } finally {
            store.clear()
        }
    }

    @Test
    fun familyThemeAccentFollowsTheRemoteLeds() = runBlocking {
        val themes = sim.koin.get<AppThemeService>()
        val follow = launch {
            // Only PrimaryColor preferences are forwarded to the theme service.
            sim.koin.get<ThemeContributor>(named(PhaseEssential.name)).theme.collect {
                if (it is ThemePreference.PrimaryColor) themes.setPrimaryColor(it.color)
            }
        }
        // This is the accent shown for the reset device's remote colours, before any change is
        // made.
        withTimeout(10.seconds) { themes.themeState.first { it.primaryColor == Color(0, 120, 255) } }
        val receiver = sim.receiver().executor
        val green = List(4) { LedColor(0, 200, 0) }
        receiver.updateRemoteColor(DeckId.A, green).getOrThrow()
        // The accent turns green only after the USB service is told that the colours were WRITTEN.
        sim.usb.onRemoteLedColors(receiver, DeckId.A, green, EssentialLedWriteStage.WRITTEN)
        withTimeout(10.seconds) { themes.themeState.first { it.primaryColor == Color(0, 200, 0) } }
        // collect never ends by itself, and runBlocking waits for its children, so the collector
        // must be cancelled for the test to return.
        follow.cancel()
    }
}
