/*
 * Holds three in-memory developer overrides for the Essential product: whether a fake update is
 * available, which calibration outcome to fake, and which failure type to report. Each value sits
 * in a private MutableStateFlow and is exposed read-only as a StateFlow, so collectors get every
 * new value. Writes go only through the update and set methods, and no call order is needed.
 * Values last only as long as the instance.
 */
package com.veltanix.manager.features.essential_dev

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class EssentialDevSettings {
    /**
     * Wrapped in a data class so more fake update fields can be added and changed by copy inside
     * the update block.
     */
    data class FakeEssentialUpdateAvailability(
        val isAvailable: Boolean = false,
    )

    enum class FakeEssentialCalibrationOutcome {
        None,
        Success,
        Failure,
        DeckASuccessDeckBFailure,
        DeckAFailureDeckBSuccess,
    }

    enum class FakeEssentialCalibrationFailureType {
        StartFailed,
        FetchStatusFailed,
        Timeout,
        NoReceiver,
        Restarted,
        NoCapture,
        NoMovement,
        TooSlow,
        TooFast,
        Unstable,
        NoRemotePaired,
        InReceiver,
        GenericFailure,
    }

    /**
     * Starts with isAvailable false, so no fake update is offered until a developer turns it on.
     */
    private val fakeEssentialUpdateAvailabilityFlow =
        MutableStateFlow(FakeEssentialUpdateAvailability())
    /**
     * Defaults to None, so no outcome is faked until one is chosen.
     */
    private val fakeEssentialCalibrationOutcomeFlow =
        MutableStateFlow(FakeEssentialCalibrationOutcome.None)
    /**
     * Starts at StartFailed, the first failure type, and keeps whatever was last set while the
     * outcome changes.
     */
    private val fakeEssentialCalibrationFailureTypeFlow =
        MutableStateFlow(FakeEssentialCalibrationFailureType.StartFailed)

    fun fakeEssentialUpdateAvailability(): StateFlow<FakeEssentialUpdateAvailability> =
        fakeEssentialUpdateAvailabilityFlow

    /**
     * The block receives the current value and returns its replacement, for example `{
     * it.copy(isAvailable = true) }`.
     */
    fun updateFakeEssentialUpdateAvailability(
        block: (FakeEssentialUpdateAvailability) -> FakeEssentialUpdateAvailability,
    ) {
        fakeEssentialUpdateAvailabilityFlow.update { block(fakeEssentialUpdateAvailabilityFlow.value) }
    }

    fun fakeEssentialCalibrationOutcome(): StateFlow<FakeEssentialCalibrationOutcome> =
        fakeEssentialCalibrationOutcomeFlow

    /**
     * Overwrites the outcome whatever it held before. Setting the same value again does not make
     * the StateFlow emit.
     */
    fun setFakeEssentialCalibrationOutcome(outcome: FakeEssentialCalibrationOutcome) {
        fakeEssentialCalibrationOutcomeFlow.update { outcome }
    }

    fun fakeEssentialCalibrationFailureType(): StateFlow<FakeEssentialCalibrationFailureType> =
        fakeEssentialCalibrationFailureTypeFlow

    fun setFakeEssentialCalibrationFailureType(failureType: FakeEssentialCalibrationFailureType) {
        fakeEssentialCalibrationFailureTypeFlow.update { failureType }
    }
}
