/*
 * Tests pairing renewal through EssentialPairingService and through the tray row, over SimKoinRule
 * with the "remotes=docked" flag. The device and until helpers read and change the simulated
 * receiver and poll until a condition holds. The tests check each outcome of a renewal and the
 * analytics event and notification the tray row produces.
 */
package com.veltanix.manager.features.essential_pairing

import androidx.compose.ui.window.TrayState
import com.veltanix.manager.features.essential_monitoring.SimKoinRule
import com.veltanix.manager.features.essential_settings.device
import com.veltanix.manager.features.essential_settings.until
import com.veltanix.manager.features.os_notifications.NotificationManager
import com.veltanix.manager.product.phaseessential.PhaseEssential
import com.veltanix.manager.ui_components.menu.TrayContribution
import com.veltanix.phase_manager.resources.Res
import com.veltanix.phase_manager.resources.notification_renew_pairing_success_message
import com.veltanix.sdk.product.essential.sim.SimulatedReceiver
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.first
import org.jetbrains.compose.resources.getString
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.koin.core.qualifier.named

class EssentialPairingTest {
    @get:Rule
    val sim = SimKoinRule("remotes=docked")

    /** Outcomes: a request while one runs, a pairing the receiver refuses, and no receiver. */
    @Test
    fun renewalOutcomesFollowTheReceiver() = runBlocking {
        val pairing = sim.koin.get<EssentialPairingService>()
        sim.receiver()
        // The first renewal runs on Dispatchers.Default so it can still be running when the second
        // request is made.
        val first = async(Dispatchers.Default) { pairing.renewPairing(false) }
        withTimeout(10.seconds) { pairing.isRenewing.first { it } }
        // A request while a renewal is running returns AlreadyRunning at once, and the first
        // renewal still ends Paired.
        assertEquals(EssentialPairingOutcome.AlreadyRunning, pairing.renewPairing(false))
        assertEquals(EssentialPairingOutcome.Paired, first.await())
        // With every remote removed, the receiver refuses the pairing and the outcome is Failed.
        device { remotes.forEach { it.present = false } }
        assertTrue(pairing.renewPairing(false) is EssentialPairingOutcome.Failed)
        SimulatedReceiver.plug(false)
        // The renewal is tried only after the service has seen the unplug, so the outcome is
        // MissingReceiver.
        withTimeout(10.seconds) { sim.usb.receiverState().first { it?.isConnected != true } }
        assertEquals(EssentialPairingOutcome.MissingReceiver, pairing.renewPairing(false))
        assertEquals(false, pairing.isRenewing.value)
    }

    /** I1: the tray's row, enabled while a remote is docked, renews the pairing and notifies. */
    @Test
    fun trayRenewPairingRowRunsThePairing() = runBlocking {
        // UNDISPATCHED starts collecting the notification flow before the row is clicked, so the
        // first notification is not missed.
        val tray = TrayState().also { sim.koin.get<NotificationManager>().trayState = it }
        val note = async(Dispatchers.Default, CoroutineStart.UNDISPATCHED) { tray.notificationFlow.first() }
        val before = device { remotes.map { it.pairingId } }
        val rows = sim.koin.get<TrayContribution>(named(PhaseEssential.name)).rows
        // Waits for the one row to be enabled, which happens once the docked remotes are seen.
        val row = withTimeout(20.seconds) { rows.first { it.singleOrNull()?.isEnabled == true } }.single()
        assertEquals("Renew remote pairing", row.label)
        row.onClick()
        assertEquals("phase_ess_settings_renew_pairing_triggered {trigger=tray}", sim.awaitEvent("renew_pairing"))
        // Every remote's pairing id must differ from its value before the click.
        until { device { remotes.map { it.pairingId } }.zip(before).all { (now, was) -> now != was } }
        assertEquals(getString(Res.string.notification_renew_pairing_success_message), withTimeout(10.seconds) { note.await() }.message)
    }
}
