/*
 * G1 against the simulated receiver: a receiver stuck in its bootloader (its own exit fails) is
 * flagged by the family's recovery monitor, and App() opens the recovery route, whose "resolve
 * issue" repairs it and goes home; a repair whose flash fails ends in RepairFailed. Also the rules
 * the repair rests on: the failure reason ranking and the bootloader's USB alias.
 */
package com.veltanix.manager.features.essential_recovery

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runDesktopComposeUiTest
import androidx.compose.ui.test.waitUntilAtLeastOneExists
import androidx.lifecycle.ViewModelStore
import com.veltanix.manager.App
import com.veltanix.manager.appModules
import com.veltanix.manager.features.app_navigation.EssentialRecoveryScreenRouteKey
import com.veltanix.manager.features.app_navigation.Navigator
import com.veltanix.manager.features.device_recovery.RecoveryMonitor
import com.veltanix.manager.features.device_recovery.stuckFamily
import com.veltanix.manager.features.essential_recovery.redux.EssentialRecoveryAction.StartRepair
import com.veltanix.manager.features.essential_recovery.redux.EssentialRecoveryState
import com.veltanix.manager.features.essential_recovery.redux.EssentialRecoveryViewModel
import com.veltanix.manager.features.essential_recovery.redux.RepairFailureReason
import com.veltanix.manager.features.essential_recovery.redux.repairFailureReason
import com.veltanix.manager.features.essential_usb.EssentialUsbService
import com.veltanix.manager.features.essential_usb.SimulatedReceiverApp
import com.veltanix.manager.features.essential_usb.asUsableEssentialSerial
import com.veltanix.manager.features.essential_usb.asValidEssentialMwmSerial
import com.veltanix.manager.features.essential_usb.awaitView
import com.veltanix.manager.features.essential_usb.stopStartedProgram
import com.veltanix.manager.features.phase_selection.PhaseSelectionService
import com.veltanix.manager.product.phaseessential.PhaseEssential
import com.veltanix.phase_manager.resources.Res
import com.veltanix.phase_manager.resources.bootloader_resolve_issue_action_button
import com.veltanix.sdk.product.essential.sim.SimulatedReceiver
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.jetbrains.compose.resources.getString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.koin.compose.KoinContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.qualifier.named

/**
 * Each test starts the whole program over a simulated receiver reset to "stuck-bootloader", with
 * its data in the temporary folder. The first test starts Koin itself and shows App(). The second
 * uses SimulatedReceiverApp and drives the recovery view model directly. The third calls pure
 * functions only.
 */
class EssentialRecoveryTest {
    @get:Rule
    val dataDir = TemporaryFolder()
    /**
     * View models created in a test are put here so that stop() can clear them.
     */
    private val store = ViewModelStore()

    @After
    fun stop() {
        store.clear()
        // The store is cleared before the program is stopped, so view models end while their
        // services still exist.
        stopStartedProgram()
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun stuckReceiverOpensRecoveryWhoseResolveIssueRepairsItAndGoesHome() = runDesktopComposeUiTest(1400, 900) {
        // The data folder must be set before Koin starts, because the program reads it as it
        // starts.
        System.setProperty("app.dataDir", dataDir.root.path)
        // Marking the serial as already onboarded keeps onboarding from opening over the recovery
        // route.
        dataDir.newFile("onboarded-devices.txt").writeText(SERIAL)
        SimulatedReceiver.reset("stuck-bootloader")
        // Koin is started globally, and the same instance is handed to KoinContext so App()
        // resolves from it.
        val koin = startKoin { modules(appModules(emptyList())) }.koin
        val navigator = koin.get<Navigator>()
        setContent { KoinContext(koin) { App() } }
        // getString suspends, so the button label is resolved inside runBlocking.
        val resolve = runBlocking { getString(Res.string.bootloader_resolve_issue_action_button) }
        waitUntilAtLeastOneExists(hasText(resolve), TIMEOUT)
        // Nothing else (such as onboarding the alias) opens over the recovery route.
        assertEquals(listOf(PhaseEssential.routes.home, EssentialRecoveryScreenRouteKey), navigator.topBackStack.toList())
        onNodeWithText(resolve).performClick()
        // The repair is given four times TIMEOUT, 60 s, to bring the back stack to home alone.
        waitUntil(timeoutMillis = 4 * TIMEOUT) { navigator.topBackStack.toList() == listOf(PhaseEssential.routes.home) }
        assertEquals(false, SimulatedReceiver.state.stmBootloader)
        // After the repair, the receiver enumerates again under SERIAL and not in DFU.
        runBlocking { koin.get<EssentialUsbService>().receiverState().awaitView(listOf(SERIAL, false)) { listOf(it?.serialNumber, it?.isInDfu) } }
    }

    @Test
    fun aRepairWhoseFlashFailsEndsInRepairFailed() = runBlocking {
        // "flash-fail" is added so the repair's flash step fails on a receiver stuck in its
        // bootloader.
        val app = SimulatedReceiverApp("stuck-bootloader,flash-fail")
        val koin = GlobalContext.get()
        val monitors = listOf(koin.get<RecoveryMonitor>(named(PhaseEssential.name)))
        // stuckFamily over the single Essential monitor emits PhaseEssential once the receiver is
        // flagged as stuck.
        assertEquals(PhaseEssential, withTimeout(20.seconds) { stuckFamily(monitors, koin.get<CoroutineScope>()).first { it != null } })
        // The bootloader enumerates under a USB alias (the repair accepts it); the selection recovers the MWM serial.
        app.service.receiverState().awaitView(ALIAS) { it?.serialNumber }
        assertEquals(SERIAL, koin.get<PhaseSelectionService>().selectedEntry.value?.serialNumber)
        // The view model is put in the store so stop() clears it.
        val vm = koin.get<EssentialRecoveryViewModel>().also { store.put("recovery", it) }
        vm.dispatch(StartRepair)
        val failed = withTimeout(60.seconds) { vm.state.first { it is EssentialRecoveryState.RepairFailed } }
        // RepairFailed carries ALIAS, the serial the bootloader enumerates under, and the receiver
        // stays in its bootloader.
        assertEquals(EssentialRecoveryState.RepairFailed(ALIAS), failed)
        assertEquals(true, SimulatedReceiver.state.stmBootloader)
    }

    @Test
    fun failureReasonsRankAFailedStepFirstAndSerialsRejectTheBootloaderAlias() {
        // Cases: the first flag true gives STEP_FAILED even with the third true. (false, false,
        // true) gives NOT_BACK, (false, true, true) gives STILL_IN_BOOTLOADER, and (false, true,
        // false) gives null.
        assertEquals(RepairFailureReason.STEP_FAILED, repairFailureReason(true, false, true))
        assertEquals(RepairFailureReason.NOT_BACK, repairFailureReason(false, false, true))
        assertEquals(RepairFailureReason.STILL_IN_BOOTLOADER, repairFailureReason(false, true, true))
        assertNull(repairFailureReason(false, true, false))
        // The alias is trimmed and accepted as a usable serial, but it is rejected as an MWM
        // serial, which SERIAL passes.
        assertEquals(ALIAS, asUsableEssentialSerial(" $ALIAS "))
        assertNull(asValidEssentialMwmSerial(ALIAS))
        assertEquals(SERIAL, asValidEssentialMwmSerial(SERIAL))
    }

    private companion object {
        const val SERIAL = "VXR2400123"
        const val ALIAS = "00f1-01f1-1-2-1"
        /**
         * TIMEOUT is in milliseconds and is used for the Compose waits.
         */
        const val TIMEOUT = 15_000L
    }
}
