/*
 * The app's buttons: filled, outlined and destructive outlined buttons with optional tooltips
 * (a separate one while disabled), a text shortcut with an icon, and the help-center link.
 */
package com.veltanix.manager.ui_components.buttons

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veltanix.manager.features.app_theme.ui.AppColors
import com.veltanix.manager.utils.applyHandCursor
import com.veltanix.manager.utils.openLinkInBrowser
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

@Composable
fun PhaseButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    tooltip: String? = null,
    disabledTooltip: String? = null,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    colors: ButtonColors = ButtonDefaults.buttonColors(),
    leadingIcon: (@Composable () -> Unit)? = null,
) {
    // Reads as: if enabled then tooltip, else disabledTooltip or, failing that, tooltip. When both
    // are null, no tooltip is attached.
    WithTooltip(if (enabled) tooltip else disabledTooltip ?: tooltip) {
        // Passed positionally as onClick, modifier, enabled. The hand cursor is added to whatever
        // modifier the caller gives.
        Button(onClick, modifier.applyHandCursor(), enabled, colors = colors, contentPadding = contentPadding) {
            // An optional icon comes first, with an 8 dp gap before the text.
            if (leadingIcon != null) {
                leadingIcon()
                Spacer(Modifier.width(8.dp))
            }
            Text(text)
        }
    }
}

/**
 * Resolves the label during composition. The tooltip, colours and leading icon are not exposed, so
 * they keep the defaults of the main overload.
 */
@Composable
fun PhaseButton(
    labelResId: StringResource,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    disabledTooltip: String? = null,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
) = PhaseButton(stringResource(labelResId), onClick, modifier, enabled, disabledTooltip = disabledTooltip, contentPadding = contentPadding)

@Composable
fun PhaseOutlinedButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    disabledTooltip: String? = null,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
) {
    // takeUnless yields the tooltip only while disabled; an enabled outlined button never shows
    // one.
    WithTooltip(disabledTooltip.takeUnless { enabled }) {
        OutlinedButton(onClick, modifier.applyHandCursor(), enabled, contentPadding = contentPadding) { Text(label) }
    }
}

@Composable
fun PhaseDestructiveOutlinedButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    disabledTooltip: String? = null,
    color: Color = AppColors.red,
) {
    WithTooltip(disabledTooltip.takeUnless { enabled }) {
        // The border fades to 40% alpha when disabled. Only the enabled content colour is
        // overridden; disabled text uses the default disabled colour.
        OutlinedButton(
            onClick,
            modifier.applyHandCursor(),
            enabled,
            border = BorderStroke(1.dp, if (enabled) color else color.copy(alpha = 0.4f)),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = color),
        ) { Text(label) }
    }
}

/**
 * The icon slot runs in RowScope, so it can use row modifiers. This button has no enabled flag and
 * no tooltip.
 */
@Composable
fun ShortcutButton(text: String, icon: @Composable RowScope.() -> Unit, onClick: () -> Unit, fontSize: TextUnit = 14.sp) {
    TextButton(onClick, Modifier.applyHandCursor()) {
        icon()
        Spacer(Modifier.width(8.dp))
        Text(text, fontSize = fontSize)
    }
}

/** Opens the help center at [helpCenterUrl]. */
@Composable
fun HelpCenterButton(helpCenterUrl: String) {
    // The label is a fixed English string, not a resource, so it is not translated.
    ShortcutButton("Help center", { Icon(Icons.Default.Info, contentDescription = null) }, { openLinkInBrowser(helpCenterUrl) })
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun WithTooltip(tooltip: String?, content: @Composable () -> Unit) {
    // Without a tooltip, content is composed directly. Switching between null and a tooltip moves
    // content to another place in the tree, so state remembered inside it starts over.
    if (tooltip == null) return content()
    // TooltipArea shows the popup when the pointer hovers over the content, in inverse surface
    // colours with small shape corners.
    TooltipArea(tooltip = {
        Surface(color = MaterialTheme.colorScheme.inverseSurface, shape = MaterialTheme.shapes.small) {
            Text(tooltip, Modifier.padding(8.dp), fontSize = 12.sp)
        }
    }) { content() }
}
