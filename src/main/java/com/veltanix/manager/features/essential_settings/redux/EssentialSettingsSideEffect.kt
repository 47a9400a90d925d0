/*
 * Lists the one-off effects the essential settings feature emits; sealed, so a when over them must
 * cover every case.
 */
package com.veltanix.manager.features.essential_settings.redux

import com.veltanix.manager.ui_components.dialogBox.DialogBoxSideEffect
import com.veltanix.manager.ui_components.dialogBox.DialogBoxStateItem
import com.veltanix.manager.utils.Effect
import org.jetbrains.compose.resources.StringResource

sealed interface EssentialSettingsSideEffect : Effect {

    data class ShowSuccess(
        val message: StringResource,
    ) : EssentialSettingsSideEffect

    data class ShowError(
        val message: StringResource,
    ) : EssentialSettingsSideEffect

    /**
     * Both dialog effects also implement DialogBoxSideEffect, exposing their dialog through
     * stateItem; this one uses the Default item, the next the Loading item.
     */
    data class ShowWarningBeforeResetDeviceDialogBox(
        override val stateItem: DialogBoxStateItem.Default,
    ) : EssentialSettingsSideEffect, DialogBoxSideEffect

    data class ShowDeviceOperationProgressDialogBox(
        override val stateItem: DialogBoxStateItem.Loading,
    ) : EssentialSettingsSideEffect, DialogBoxSideEffect
}
