/*
 * Turns a stream of update operation names into a step label and one overall progress value for a
 * multi-phase firmware update. Each onOperation call classifies the name into a phase, remembers
 * the latest real update phase and returns its label. mapProgress and progressFloor then read that
 * state to place progress inside the active phase's slice of the bar, so onOperation must run
 * before that operation's progress is mapped.
 */
package com.veltanix.manager.features.essential_update.redux

import com.veltanix.manager.product.phaseessential.resources.PhaseEssentialRes
import com.veltanix.manager.product.phaseessential.resources.update_modal_step_finalizing
import com.veltanix.manager.product.phaseessential.resources.update_modal_step_preparing
import com.veltanix.manager.product.phaseessential.resources.update_modal_step_restarting_receiver
import com.veltanix.manager.product.phaseessential.resources.update_modal_step_updating_receiver_nrf
import com.veltanix.manager.product.phaseessential.resources.update_modal_step_updating_receiver_stm
import com.veltanix.manager.product.phaseessential.resources.update_modal_step_updating_remote_a
import com.veltanix.manager.product.phaseessential.resources.update_modal_step_updating_remote_b

import org.jetbrains.compose.resources.StringResource

/**
 * Each listed phase gets an equal slice of the bar, in list order; with tailAfterEachPhase set, a
 * finalizing operation after any phase but the last counts as a receiver restart.
 */
internal class EssentialUpdateProgressMapper(
    private val updatePhases: List<EssentialUpdatePhase>,
    private val tailAfterEachPhase: Boolean = false,
) {
    /**
     * Builds the list in the fixed order STM, NRF, remote A, remote B, adding remote phases only
     * when NRF is included, so includeNrf false with expectRemoteA true yields just STM or an
     * empty list.
     */
    constructor(
        includeStm: Boolean,
        includeNrf: Boolean,
        expectRemoteA: Boolean,
        expectRemoteB: Boolean,
    ) : this(
        listOfNotNull(
            EssentialUpdatePhase.ReceiverStm.takeIf { includeStm },
            EssentialUpdatePhase.ReceiverNrf.takeIf { includeNrf },
            EssentialUpdatePhase.RemoteA.takeIf { includeNrf && expectRemoteA },
            EssentialUpdatePhase.RemoteB.takeIf { includeNrf && expectRemoteB },
        ),
    )

    private val usesSegmentedProgress = updatePhases.size > 1

    private var currentPhase: EssentialUpdatePhase = EssentialUpdatePhase.Preparing
    /**
     * Stays set through restart and finalizing operations, so progress can keep referring to the
     * last update that ran; it never returns to null.
     */
    private var currentUpdatePhase: EssentialUpdatePhase? = null

    val preparingStep: StringResource = when (updatePhases.firstOrNull()) {
        EssentialUpdatePhase.RemoteA -> PhaseEssentialRes.string.update_modal_step_updating_remote_a
        EssentialUpdatePhase.RemoteB -> PhaseEssentialRes.string.update_modal_step_updating_remote_b
        else -> PhaseEssentialRes.string.update_modal_step_preparing
    }

    fun onOperation(operationName: String): StringResource {
        // The name is classified against the state left by the previous call, because both fields
        // change only after the conversion.
        currentPhase = operationName.toEssentialUpdatePhase()
        if (currentPhase.isUpdatePhase()) {
            currentUpdatePhase = currentPhase
        }
        return currentPhase.toStep(operationName)
    }

    fun mapProgress(progress: Float): Float {
        val clamped = progress.coerceIn(0f, 1f)
        if (!usesSegmentedProgress) return clamped

        // Outside an update phase, progress belongs to the last update phase, or to the first
        // listed one before any has run.
        val activePhase = currentPhase.takeIf { it.isUpdatePhase() }
            ?: currentUpdatePhase
            ?: updatePhases.firstOrNull()
            ?: return clamped

        val start = phaseStart(activePhase)
        val end = phaseEnd(activePhase)
        // With three phases each share is 0.32, so 50% in the second phase gives 0.32 + 0.32 × 0.5
        // = 0.48; the 0.99 cap keeps the bar short of completion.
        return (start + ((end - start) * clamped)).coerceAtMost(0.99f)
    }

    /**
     * Gives the least progress reached in the current phase: an update phase's start, the last
     * update's end while restarting (null if none ran), 0.96 while finalizing, otherwise null.
     */
    fun progressFloor(): Float? {
        if (!usesSegmentedProgress) return null
        return when {
            currentPhase.isUpdatePhase() -> phaseStart(currentPhase)
            currentPhase == EssentialUpdatePhase.ReceiverRestarting ->
                currentUpdatePhase?.let(::phaseEnd)

            currentPhase == EssentialUpdatePhase.Finalizing -> PHASE_PROGRESS_FLOOR
            else -> null
        }?.coerceAtMost(0.99f)
    }

    // The update phases share the range up to 96%; the rest is left for finalizing.
    private fun phaseStart(phase: EssentialUpdatePhase): Float {
        val phaseIndex = updatePhases.indexOf(phase)
        if (phaseIndex < 0) return 0f
        return phaseIndex * updatePhaseProgressShare()
    }

    private fun phaseEnd(phase: EssentialUpdatePhase): Float {
        val phaseIndex = updatePhases.indexOf(phase)
        if (phaseIndex < 0) return PHASE_PROGRESS_FLOOR
        return (phaseIndex + 1) * updatePhaseProgressShare()
    }

    /**
     * Before any update phase has run, currentUpdatePhase is null and so differs from the last
     * entry, which makes this true whenever tails are enabled.
     */
    private fun isIntermediateTail(): Boolean =
        tailAfterEachPhase && currentUpdatePhase != updatePhases.lastOrNull()

    private fun updatePhaseProgressShare(): Float =
        if (updatePhases.isEmpty()) {
            PHASE_PROGRESS_FLOOR
        } else {
            PHASE_PROGRESS_FLOOR / updatePhases.size
        }

    /**
     * Branch order matters: the restart prefixes such as stm-exit are tested before the broader
     * stm- and nrf- prefixes that would otherwise catch them.
     */
    private fun String.toEssentialUpdatePhase(): EssentialUpdatePhase = when {
        this == "preparing" -> EssentialUpdatePhase.Preparing
        startsWith("stm-exit") ||
            startsWith("stm-wait-application") ||
            startsWith("stm-post") -> EssentialUpdatePhase.ReceiverRestarting

        startsWith("stm-") || this == "dfu-2" -> EssentialUpdatePhase.ReceiverStm
        startsWith("nrf-exit") ||
            startsWith("nrf-app") ||
            startsWith("nrf-post") -> EssentialUpdatePhase.ReceiverRestarting

        startsWith("nrf-") || this == "dfu-3" -> EssentialUpdatePhase.ReceiverNrf
        startsWith("remote-a-") || this == "dfu-6" -> EssentialUpdatePhase.RemoteA
        startsWith("remote-b-") || this == "dfu-10" -> EssentialUpdatePhase.RemoteB
        // Other dfu- operations keep the update phase already running, or count as preparing if
        // none has started.
        startsWith("dfu-") -> currentUpdatePhase ?: EssentialUpdatePhase.Preparing
        startsWith("final") || this == "auto-pair" ->
            if (isIntermediateTail()) {
                EssentialUpdatePhase.ReceiverRestarting
            } else {
                EssentialUpdatePhase.Finalizing
            }
        // Once finalizing has begun, a remount wait stays in finalizing; before that it is a
        // receiver restart.
        this == "WaitForRemount" ->
            if (currentPhase == EssentialUpdatePhase.Finalizing) {
                EssentialUpdatePhase.Finalizing
            } else {
                EssentialUpdatePhase.ReceiverRestarting
            }
        else -> EssentialUpdatePhase.Preparing
    }

    private fun EssentialUpdatePhase.toStep(operationName: String): StringResource = when (this) {
        EssentialUpdatePhase.Preparing -> preparingStep
        EssentialUpdatePhase.ReceiverStm -> {
            // Only dfu- operations show the STM update label; other stm- operations show the plain
            // preparing text, not preparingStep.
            if (operationName.startsWith("dfu-")) {
                PhaseEssentialRes.string.update_modal_step_updating_receiver_stm
            } else {
                PhaseEssentialRes.string.update_modal_step_preparing
            }
        }

        EssentialUpdatePhase.ReceiverNrf ->
            PhaseEssentialRes.string.update_modal_step_updating_receiver_nrf

        EssentialUpdatePhase.RemoteA ->
            PhaseEssentialRes.string.update_modal_step_updating_remote_a

        EssentialUpdatePhase.RemoteB ->
            PhaseEssentialRes.string.update_modal_step_updating_remote_b

        EssentialUpdatePhase.ReceiverRestarting ->
            PhaseEssentialRes.string.update_modal_step_restarting_receiver

        EssentialUpdatePhase.Finalizing ->
            PhaseEssentialRes.string.update_modal_step_finalizing
    }

    private companion object {
        const val PHASE_PROGRESS_FLOOR = 0.96f
    }
}
