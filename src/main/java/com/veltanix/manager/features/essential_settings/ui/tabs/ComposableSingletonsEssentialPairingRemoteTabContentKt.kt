/*
 * Holds the composable lambdas for the remote-pairing tab as values in a singleton object, so each
 * lambda is created once and shared by every caller. The private guide icon fills the icon slot of
 * the pairing button. The button shows localized text and opens an external help page in the
 * browser when clicked.
 */
package com.veltanix.manager.features.essential_settings.ui.tabs

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.veltanix.manager.ui_components.PhaseIcon
import com.veltanix.manager.ui_components.buttons.ShortcutButton
import com.veltanix.manager.utils.openLinkInBrowser
import com.veltanix.manager.utils.painterFromResourcePath
import com.veltanix.phase_manager.resources.Res
import com.veltanix.phase_manager.resources.settings_tab_remote_pairing_button

import org.jetbrains.compose.resources.stringResource

internal object ComposableSingletonsEssentialPairingRemoteTabContentKt {
    /**
     * Has a RowScope receiver so the button can lay it out in a row beside its text. The second
     * argument is the image's content description for accessibility.
     */
    private val guideIcon: @Composable RowScope.() -> Unit = {
        Image(
            painterFromResourcePath(PhaseIcon.GUIDE.path),
            "Documentation icon",
        )
    }

    // Opens the help article on linking a remote to the receiver.
    val pairingButton: @Composable () -> Unit = {
        ShortcutButton(
            text = stringResource(Res.string.settings_tab_remote_pairing_button),
            fontSize = 13.sp,
            icon = guideIcon,
            onClick = {
                openLinkInBrowser("https://support.vendor.example/support/solutions/articles/how-to-link-a-remote-to-the-receiver?utm_medium=referral&utm_source=manager&utm_campaign=settingsscreen")
            },
        )
    }
}
