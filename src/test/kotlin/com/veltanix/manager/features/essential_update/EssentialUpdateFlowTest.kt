/*
 * The update screen's store as the program joins it (the Koin singleton over the simulated
 * receiver at 5.5 with docked remotes, bundled catalog at 6.0): versions against the release (F1),
 * install all with its progress and a failing flash (F2), a forced update from dropped files (F3)
 * and from a file opened with the program, which opens on the update screen (F3, I12).
 */
package com.veltanix.manager.features.essential_update

import androidx.lifecycle.ViewModelStore
import com.veltanix.manager.features.app_navigation.EssentialUpdateScreenRouteKey
import com.veltanix.manager.features.app_navigation.Navigator
import com.veltanix.manager.features.app_navigation.routing.ExternalIntentResolver
import com.veltanix.manager.features.essential_monitoring.SimKoinRule
import com.veltanix.manager.features.essential_update.redux.EssentialUpdateAction.OnDroppedFilesForForceEssentialUpdate
import com.veltanix.manager.features.essential_update.redux.EssentialUpdateAction.StartForceEssentialUpdate
import com.veltanix.manager.features.essential_update.redux.EssentialUpdateSideEffect.OnForceEssentialUpdateDroppedFileFailed
import com.veltanix.manager.features.essential_update.redux.EssentialUpdateSideEffect.OnForceEssentialUpdateDroppedFileSuccess
import com.veltanix.manager.features.essential_update.redux.EssentialUpdateSideEffect.ShowProgressEssentialUpdateDialogBox
import com.veltanix.manager.features.essential_update.redux.EssentialUpdateState
import com.veltanix.manager.features.essential_update.redux.EssentialUpdateState.UpdateStatus.Idle
import com.veltanix.manager.features.essential_update.redux.EssentialUpdateState.UpdateStatus.UpdateAvailable
import com.veltanix.manager.features.essential_update.redux.EssentialUpdateViewModel
import com.veltanix.manager.features.essential_update.redux.outdatedDevicesUpdate
import com.veltanix.manager.product.phaseessential.PhaseEssential
import com.veltanix.manager.ui_components.dialogBox.DialogBoxLoadingType
import com.veltanix.sdk.product.essential.parsers.PhaseVersion
import com.veltanix.sdk.product.essential.sim.SimulatedReceiver
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart.UNDISPATCHED
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class EssentialUpdateFlowTest {
    @get:Rule
    val sim = SimKoinRule("remotes=docked")
    private val store = ViewModelStore()
    /**
     * The view model is resolved lazily, on first use inside a test body. By then the rule has
     * already started Koin. Putting it into the store is what lets clearStore reach it.
     */
    private val vm by lazy { sim.koin.get<EssentialUpdateViewModel>().also { store.put("update", it) } }

    @After
    fun clearStore() = store.clear()

    /**
     * Suspends until vm.state emits a state that passes check, and returns that state. If none
     * passes within 60 seconds, it throws a timeout, which fails the test instead of hanging it.
     */
    private suspend fun awaitState(check: (EssentialUpdateState) -> Boolean) = withTimeout(60.seconds) { vm.state.first(check) }

    /**
     * Gives the receiver, deck A and deck B version strings, always in that order. A missing
     * receiver, deck or version shows as null in its slot, so no receiver gives [null, null,
     * null].
     */
    private fun versions(r: EssentialUpdateState.Receiver?) = listOf(r?.currentVersion, r?.deckA?.currentVersion, r?.deckB?.currentVersion).map { it?.version }

    /**
     * Works like versions but on the target versions. A list of all nulls means none of the three
     * devices has anything left to install.
     */
    private fun targets(r: EssentialUpdateState.Receiver?) = listOf(r?.targetVersion, r?.deckA?.targetVersion, r?.deckB?.targetVersion).map { it?.version }

    /**
     * Writes the bytes under the rule's data directory and replaces any earlier file with the same
     * name.
     */
    private fun tempFile(name: String, bytes: ByteArray) = sim.dataDir.resolve(name).toFile().apply { writeBytes(bytes) }

    /** The progress dialogs of the next update, up to its success or error dialog. */
    private fun CoroutineScope.nextUpdateDialogs() = async(start = UNDISPATCHED) {
        // The async is started UNDISPATCHED, so collection of vm.effects begins before the caller
        // dispatches. Any dialog emitted right after the dispatch is therefore caught. The
        // 120-second timeout bounds the whole update.
        withTimeout(120.seconds) {
            // transformWhile emits every loading type and stops after the first one that is not
            // Loading. For example, Loading(0.2), Loading(0.7), Success gives exactly those three,
            // with the final dialog last.
            vm.effects.filterIsInstance<ShowProgressEssentialUpdateDialogBox>().map { it.stateItem.loadingType }
                .transformWhile { emit(it); it is DialogBoxLoadingType.Loading }.toList()
        }
    }

    @Test
    fun showsTheReceiverAndDockedRemotesAgainstTheBundledRelease() = runBlocking<Unit> {
        // Waits until all three targets read 6.0 and the status is UpdateAvailable. The later
        // asserts then check that same state.
        val state = awaitState { targets(it.receiver) == ALL_NEW && it.status is UpdateAvailable }
        assertEquals(listOf("5.5", "5.5", "5.5"), versions(state.receiver))
        assertEquals(UpdateAvailable("6.0", dismissed = false), state.status)
        // The service's status must match the status the view model shows.
        assertEquals(state.status, sim.koin.get<EssentialUpdateService>().state.value.status)
    }

    @Test
    fun installAllShowsRisingProgressThenSuccessAndTheDevicesReportTheRelease() = runBlocking<Unit> {
        // Builds the install action from the receiver. The !! fails the test if
        // outdatedDevicesUpdate finds nothing to update.
        val update = awaitState { targets(it.receiver) == ALL_NEW }.receiver!!.outdatedDevicesUpdate()!!
        // The dialog collector has to start before the dispatch, or early progress dialogs would
        // be lost.
        val dialogs = nextUpdateDialogs()
        vm.dispatch(update)
        val types = dialogs.await()
        assertEquals(DialogBoxLoadingType.Success, types.last())
        val progress = types.mapNotNull { (it as? DialogBoxLoadingType.Loading)?.progress }
        // Progress must never go down: a list equals its sorted copy only if it is non-decreasing.
        // For example, [0.2, 0.5, 0.4] would fail.
        assertEquals(progress.sorted(), progress)
        assertTrue("$progress", progress.last() >= 0.9f)
        // After success, all three devices must report 6.0, have no targets left, and the status
        // must return to Idle.
        awaitState { versions(it.receiver) == ALL_NEW && targets(it.receiver).all { t -> t == null } && it.status == Idle }
    }

    @Test
    fun aFailingFlashEndsOnTheErrorDialog() = runBlocking<Unit> {
        // Only the receiver needs an install target here; the decks are not awaited.
        val update = awaitState { it.receiver?.targetVersion != null }.receiver!!.outdatedDevicesUpdate()!!
        // Sets the simulated flash failure while holding the SimulatedReceiver monitor. It happens
        // before the dispatch, so the flash in this update fails.
        synchronized(SimulatedReceiver) { SimulatedReceiver.state.flashFail = true }
        val dialogs = nextUpdateDialogs()
        vm.dispatch(update)
        assertEquals(DialogBoxLoadingType.Error, dialogs.await().last())
        sim.awaitEvent("phase_ess_update_error")
    }

    @Test
    fun droppedBinsAreCheckedAndStageAForcedUpdateThatInstalls() = runBlocking<Unit> {
        // The receiver must be known before files are dropped against it.
        awaitState { it.receiver != null }
        val image = bundledFirmware("stm32_app.bin")
        // The damaged copy has its last byte increased by one, so it differs from the bundled
        // image. copyOf leaves image itself intact for the second file.
        val dropped = listOf(tempFile("damaged.bin", image.copyOf().also { it[it.lastIndex]++ }), tempFile("receiver.bin", image))
        // Collection starts before any dispatch. It keeps only the two drop replies, in the order
        // they are emitted.
        val replies = async(start = UNDISPATCHED) {
            vm.effects.filter { it == OnForceEssentialUpdateDroppedFileFailed || it == OnForceEssentialUpdateDroppedFileSuccess }.take(2).toList()
        }
        // Each file is dropped in its own action with all three versions at 5.5. The damaged file
        // goes first, so the expected replies are Failed, then Success.
        dropped.forEach { vm.dispatch(OnDroppedFilesForForceEssentialUpdate("5.5", "5.5", "5.5", listOf(it))) }
        assertEquals(listOf(OnForceEssentialUpdateDroppedFileFailed, OnForceEssentialUpdateDroppedFileSuccess), replies.await())
        // Staging the intact file leaves the status at UpdateAvailable for 6.0.
        assertEquals(UpdateAvailable("6.0", dismissed = false), awaitState { it.forceUpdateInfos.isNotEmpty() }.status)

        val dialogs = nextUpdateDialogs()
        vm.dispatch(StartForceEssentialUpdate)
        assertEquals(DialogBoxLoadingType.Success, dialogs.await().last())
        // The simulated receiver's STM version must now be 6.0. The staged bin file is cleared
        // once the forced update has installed.
        assertEquals(PhaseVersion(6, 0), SimulatedReceiver.state.stmVersion)
        assertNull(sim.koin.get<EssentialForceUpdateService>().stmUpdateBinFile)
    }

    @Test
    fun aFirmwareFileOpenedWithTheProgramIsClaimedAndStaged() = runBlocking<Unit> {
        // The file carries the same name and bytes as the bundled receiver image.
        val opened = tempFile("stm32_app.bin", bundledFirmware("stm32_app.bin"))
        // The rule is restarted with the file path as its argument list, the same way the program
        // is launched with a file to open.
        sim.stop()
        sim.start(listOf(opened.path))
        val resolver = sim.koin.get<ExternalIntentResolver>()
        val intent = resolver.pending.value
        // The pending intent must name the PhaseEssential family and contain exactly the opened
        // file.
        assertEquals(PhaseEssential to listOf(opened), intent?.family to intent?.files)
        // Opening the program with a firmware file lands it on the update screen.
        assertEquals(EssentialUpdateScreenRouteKey, sim.koin.get<Navigator>().routeKeyFlow.value)
        assertEquals(UpdateAvailable("6.0", dismissed = false), awaitState { it.forceUpdateInfos.isNotEmpty() }.status)
        assertEquals(opened, sim.koin.get<EssentialForceUpdateService>().stmUpdateBinFile)
        // The pending intent is non-null when read above and null after staging. Staging the file
        // consumes it.
        assertNull(resolver.pending.value)
    }

    private companion object {
        /**
         * All three devices at 6.0, in the order used by versions and targets.
         */
        val ALL_NEW = listOf("6.0", "6.0", "6.0")
    }
}
