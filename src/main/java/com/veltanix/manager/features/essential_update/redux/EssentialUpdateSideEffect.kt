/*
 * Lists the one-off effects of the essential update feature: three dialog requests that each carry
 * a typed dialog item, and the two outcomes of a forced update from a dropped file.
 */
package com.veltanix.manager.features.essential_update.redux

import com.veltanix.manager.ui_components.dialogBox.DialogBoxSideEffect
import com.veltanix.manager.ui_components.dialogBox.DialogBoxStateItem
import com.veltanix.manager.utils.Effect

sealed class EssentialUpdateSideEffect : Effect {
    /**
     * Each dialog variant narrows the overridden stateItem to one DialogBoxStateItem subtype, so a
     * handler that matches the variant gets the matching item type.
     */
    data class ShowProgressEssentialUpdateDialogBox(
        override val stateItem: DialogBoxStateItem.Loading
    ) : EssentialUpdateSideEffect(), DialogBoxSideEffect

    data class ShowDeviceUpdateConfirmationDialogBox(
        override val stateItem: DialogBoxStateItem.Default
    ) : EssentialUpdateSideEffect(), DialogBoxSideEffect

    data class ShowDeviceVersionHistoryDialogBox(
        override val stateItem: DialogBoxStateItem.Information
    ) : EssentialUpdateSideEffect(), DialogBoxSideEffect

    /**
     * These two carry no data, so one shared object stands for each outcome.
     */
    data object OnForceEssentialUpdateDroppedFileSuccess : EssentialUpdateSideEffect()
    data object OnForceEssentialUpdateDroppedFileFailed : EssentialUpdateSideEffect()
}
