/*
 * Watches the customize state and turns colour changes for each deck's remote and for the USB LED
 * into requests on one EssentialLedWriteScheduler. The scheduler calls back into applyColors to
 * write, into persistRegisters to save, and into a ColorsSaved dispatch after saving. onCreate
 * builds the scheduler, registers an exit-time exitFlush with PendingDeviceSaves, and launches one
 * collector per state slice (pending colours, dragging, screen open) plus the scheduler loop. A
 * drag release or closing the screen requests a save at once. Every write attempt marks its receiver in
 * unsavedReceivers, and persistRegisters drains that list. onDestroy swaps the exit hook for a
 * flush launched on appScope, which is not tied to the onCreate scope.
 */
package com.veltanix.manager.features.essential_customize.redux

import androidx.compose.ui.graphics.Color
import com.veltanix.manager.features.app_exit.PendingDeviceSaves
import com.veltanix.manager.features.essential_actions.saveRegisters
import com.veltanix.manager.features.essential_actions.updateRemoteColor
import com.veltanix.manager.features.essential_actions.updateUsbLedColor
import com.veltanix.manager.features.essential_usb.EssentialLedWriteStage
import com.veltanix.manager.features.essential_usb.EssentialUsbService
import com.veltanix.manager.utils.Enhancer
import com.veltanix.sdk.product.essential.DeckId
import com.veltanix.sdk.product.essential.EssentialReceiver
import com.veltanix.sdk.product.essential.parsers.Color as EssentialColor
import kotlin.math.roundToInt
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Applies customized LED colours to the connected Essential receiver
 * through a rate-limited write scheduler, and saves the written
 * registers once the writes have gone idle.
 */
class EssentialCustomizeApplyColorsOnDeviceEnhancer(
    private val essentialUsbService: EssentialUsbService,
    private val pendingDeviceSaves: PendingDeviceSaves,
    private val appScope: CoroutineScope,
) : Enhancer<EssentialCustomizeAction, EssentialCustomizeState> {

    /**
     * Set only by onCreate; while it is null, onDestroy only unregisters the exit hook.
     */
    private var scheduler: EssentialLedWriteScheduler<LedTarget, LedRequest>? = null
    /**
     * Removes the exitFlush registration made in onCreate.
     */
    private var unregisterExitSave: (() -> Unit)? = null

    /**
     * Receivers that had LED writes since their last register save,
     * compared by identity.
     */
    @Volatile
    private var unsavedReceivers: List<EssentialReceiver> = emptyList()

    override fun onCreate(
        scope: CoroutineScope,
        dispatch: (EssentialCustomizeAction) -> Unit,
        state: StateFlow<EssentialCustomizeState>,
    ) {
        // The write callback returns whether the write succeeded, and the save callback returns
        // true once no receiver owes a save. The saved map reaches the third callback keyed by
        // target; only its colours are kept and dispatched as ColorsSaved.
        val scheduler = EssentialLedWriteScheduler<LedTarget, LedRequest>(
            LED_TARGETS,
            MIN_WRITE_INTERVAL,
            FAILED_WRITE_BACKOFF,
            SAVE_IDLE,
            DRAG_SAVE_HOLD_LIMIT,
            { target, request -> applyColors(target, request, dispatch) },
            ::persistRegisters,
            { saved ->
                dispatch(saved.mapValues { it.value.colors }.toColorsSavedAction())
            },
        ).also { this.scheduler = it }
        // While this is registered, app exit waits on scheduler.exitFlush().
        unregisterExitSave = pendingDeviceSaves.register { scheduler.exitFlush() }

        // One collector per deck, so each remote's colours are tracked on their own.
        DeckId.entries.forEach { deckId ->
            scope.launch {
                // distinctUntilChanged stops unrelated state changes from re-sending an identical
                // colour list; a settled (null) or empty list never becomes a request.
                state.map { it.pendingRemoteColors[deckId] }.distinctUntilChanged().filterNotNull().collect { colors ->
                    if (colors.isNotEmpty()) {
                        request(scheduler, LedTarget.Remote(deckId), colors)
                    }
                }
            }
        }

        scope.launch {
            state.map { it.pendingUsbLedColor }.distinctUntilChanged().collect { color ->
                if (color != null) {
                    // The single USB LED colour goes in a one-element list, which write, report
                    // and outcome unpack with single().
                    request(scheduler, LedTarget.UsbLed, listOf(color))
                }
            }
        }

        scope.launch {
            // Releasing the last drag saves at once instead of waiting for the idle delay.
            state.map { it.draggingDecks.isNotEmpty() }.distinctUntilChanged().collect { dragging ->
                scheduler.setDragging(dragging)
                if (!dragging) scheduler.requestSave()
            }
        }

        scope.launch {
            // Closing the screen requests a save; only a change to closed does, so a second save
            // needs the screen to open again first.
            state.map { !it.isScreenOpen }.distinctUntilChanged().collect { requested ->
                if (requested) scheduler.requestSave()
            }
        }

        // Drives the scheduler's write and save loop for the lifetime of [scope].
        scope.launch { scheduler.run() }
    }

    override fun onDestroy() {
        unregisterExitSave?.invoke()
        val scheduler = scheduler ?: return
        // Runs in appScope rather than the onCreate scope, so cancelling that scope does not
        // cancel the flush.
        val flush = appScope.launch { scheduler.flush() }
        // App exit waits for the flush while this registration exists.
        val unregister = pendingDeviceSaves.register { flush.join() }
        // Drops the registration once the flush ends, whether it completes or is cancelled.
        flush.invokeOnCompletion { unregister() }
    }

    private fun request(
        scheduler: EssentialLedWriteScheduler<LedTarget, LedRequest>,
        target: LedTarget,
        colors: List<Color>,
    ) {
        // The receiver is captured when the request is made. When none is connected, the request
        // is still queued, but applyColors then counts it as failed, and no REQUESTED stage is
        // reported.
        val receiver = essentialUsbService.receiverState().value?.executor
        scheduler.request(target, LedRequest(receiver, colors))
        receiver?.let {
            report(it, target, colors, EssentialLedWriteStage.REQUESTED)
        }
    }

    private suspend fun applyColors(
        target: LedTarget,
        request: LedRequest,
        dispatch: (EssentialCustomizeAction) -> Unit,
    ): Boolean {
        // The receiver owes a register save as soon as a write is
        // attempted, whether or not it succeeds; [persistRegisters]
        // performs the save.
        val receiver = request.receiver
        if (receiver != null) markUnsaved(receiver)
        // A request without a receiver counts as a failure and performs no write.
        val success = when (receiver) {
            null -> false
            else -> write(receiver, target, request.colors).isSuccess
        }
        receiver?.let {
            report(
                it,
                target,
                request.colors,
                if (success) EssentialLedWriteStage.WRITTEN else EssentialLedWriteStage.FAILED,
            )
        }

        // Every attempt dispatches an applied or failed action, including attempts that had no
        // receiver.
        dispatch(outcome(target, request.colors, success))
        return success
    }

    /**
     * Adds [receiver] to the owed-save list unless that same receiver
     * object is already in it.
     */
    private fun markUnsaved(receiver: EssentialReceiver) {
        if (unsavedReceivers.none { it === receiver }) {
            // The list is replaced rather than mutated, so a snapshot taken in persistRegisters
            // stays unchanged during the save loop.
            unsavedReceivers = unsavedReceivers + receiver
        }
    }

    /**
     * Snapshots the owed-receivers list, removes each receiver from the
     * list as its save is attempted (so writes marked during the save
     * are kept), and saves each receiver whose device is still mounted.
     * A failed save re-marks that receiver. Returns true when no
     * receiver is left owing a save.
     */
    private suspend fun persistRegisters(): Boolean {
        val owed = unsavedReceivers
        owed.forEach { receiver ->
            unsavedReceivers = unsavedReceivers.filterNot { it === receiver }
            // An unmounted receiver is dropped without a save and is not re-marked, so it no
            // longer counts as owing.
            if (receiver.mountedDevice().value != null) {
                receiver.saveRegisters()
                    .onFailure { markUnsaved(receiver) }
            }
        }
        // A receiver re-marked after a failed save, or marked by a write during the save, makes
        // this false.
        return unsavedReceivers.isEmpty()
    }

    private suspend fun write(receiver: EssentialReceiver, target: LedTarget, colors: List<Color>): Result<Unit> =
        when (target) {
            is LedTarget.Remote -> receiver.updateRemoteColor(target.deckId, colors.map { it.toEssentialColor() })
            // single() throws unless exactly one colour is given; the request path for the USB LED
            // always passes one.
            LedTarget.UsbLed -> receiver.updateUsbLedColor(colors.single().toEssentialColor())
        }

    private fun report(
        receiver: EssentialReceiver,
        target: LedTarget,
        colors: List<Color>,
        stage: EssentialLedWriteStage,
    ) {
        // Forwards the stage to the USB service using the same colour conversion as write.
        when (target) {
            is LedTarget.Remote -> essentialUsbService.onRemoteLedColors(receiver, target.deckId, colors.map { it.toEssentialColor() }, stage)
            LedTarget.UsbLed -> essentialUsbService.onUsbLedColor(receiver, colors.single().toEssentialColor(), stage)
        }
    }

    /**
     * Picks one of four actions from the target kind and the success flag.
     */
    private fun outcome(target: LedTarget, colors: List<Color>, success: Boolean): EssentialCustomizeAction = when (target) {
        is LedTarget.Remote -> if (success) EssentialCustomizeAction.RemoteColorsApplied(target.deckId, colors)
        else EssentialCustomizeAction.RemoteColorsFailed(target.deckId, colors)
        LedTarget.UsbLed -> if (success) EssentialCustomizeAction.UsbLedColorApplied(colors.single())
        else EssentialCustomizeAction.UsbLedColorFailed(colors.single())
    }

    /**
     * Remote entries become a DeckId map, and the USB LED colour is null when the saved map has no
     * UsbLed entry.
     */
    private fun Map<LedTarget, List<Color>>.toColorsSavedAction() = EssentialCustomizeAction.ColorsSaved(
        entries.mapNotNull { (target, colors) ->
            (target as? LedTarget.Remote)?.let { it.deckId to colors }
        }.toMap(),
        get(LedTarget.UsbLed)?.single(),
    )

    /**
     * Scales Compose channels from 0..1 to 0..255. For example, red 0.5 gives 127.5, which rounds
     * to 128; coerceIn clamps any channel outside the range.
     */
    private fun Color.toEssentialColor() = EssentialColor(
        (red * 255f).roundToInt().coerceIn(0, 255),
        (green * 255f).roundToInt().coerceIn(0, 255),
        (blue * 255f).roundToInt().coerceIn(0, 255),
    )

    private sealed interface LedTarget {
        data class Remote(val deckId: DeckId) : LedTarget
        data object UsbLed : LedTarget
    }

    /**
     * receiver is null when no receiver was connected at request time.
     */
    private data class LedRequest(val receiver: EssentialReceiver?, val colors: List<Color>)

    private companion object {
        /**
         * The scheduler's fixed target set is one Remote per DeckId, followed by UsbLed.
         */
        val LED_TARGETS = DeckId.entries.map { LedTarget.Remote(it) } + LedTarget.UsbLed

        /** Minimum spacing between consecutive LED writes. */
        val MIN_WRITE_INTERVAL = 50.toDuration(DurationUnit.MILLISECONDS)

        /** Pause before a failed write is retried. */
        val FAILED_WRITE_BACKOFF = 500.toDuration(DurationUnit.MILLISECONDS)

        /** Quiet interval after the last write before the registers are saved. */
        val SAVE_IDLE = 3.toDuration(DurationUnit.SECONDS)

        /** Longest a continuous drag may hold back the register save. */
        val DRAG_SAVE_HOLD_LIMIT = 10.toDuration(DurationUnit.SECONDS)
    }
}
