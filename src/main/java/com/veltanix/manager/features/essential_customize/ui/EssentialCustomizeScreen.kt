/*
 * The customize screen: one card per remote (deck A left, deck B right) with its LED colours, the
 * solid and gradient presets, the uniform colour card with the hue ring and "copy to the other
 * deck", then the receiver's USB LED colour. A remote's card is disabled unless its colours can be
 * edited (available and paired), the USB LED card unless the receiver is connected.
 */
package com.veltanix.manager.features.essential_customize.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import com.veltanix.manager.features.essential_customize.EssentialGradientPresets
import com.veltanix.manager.features.essential_customize.EssentialSolidColorPresets
import com.veltanix.manager.features.essential_customize.redux.EssentialCustomizeAction
import com.veltanix.manager.features.essential_customize.redux.EssentialCustomizeState
import com.veltanix.manager.features.essential_customize.toEssentialLedPreviewColors
import com.veltanix.sdk.product.essential.DeckId

/**
 * Stacks the two remote cards side by side above the USB LED card, in a column that scrolls when
 * it is taller than the window. The screen keeps no state of its own apart from the scroll
 * position: it draws from state, and every edit goes out as an action through onAction.
 */
@Composable
fun EssentialCustomizeScreen(
    state: EssentialCustomizeState,
    onAction: (EssentialCustomizeAction) -> Unit,
) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // Each card gets weight 1, so the row's width is split evenly among the DeckId
            // entries, in the order they are declared.
            DeckId.entries.forEach { deckId -> RemoteColorCard(state, deckId, onAction, Modifier.weight(1f)) }
        }
        UsbLedColorCard(state, onAction)
    }
}

@Composable
private fun RemoteColorCard(
    state: EssentialCustomizeState,
    deckId: DeckId,
    onAction: (EssentialCustomizeAction) -> Unit,
    modifier: Modifier,
) {
    val remote = state.remote(deckId)
    // This picks the first entry that is not deckId. With two decks, that is the opposite deck;
    // first() throws if DeckId has no other entry.
    val otherDeckId = DeckId.entries.first { it != deckId }
    // enabled only dims the controls and switches their clicks off; the whole card is still drawn.
    val enabled = remote.canEditColors
    // A new lambda is built on every recomposition. The selectors below are remembered with deckId
    // and onAction as keys, which are the only values this lambda captures, so the copy they hold
    // never goes stale.
    val onColorsSelected = { colors: List<Color> -> onAction(EssentialCustomizeAction.SelectRemoteColors(deckId, colors)) }
    val presetSelector = remember(deckId, onAction) { RemoteColorCardPresetSelector(onColorsSelected) }
    val uniformSelector = remember(deckId, onAction) { RemoteColorCardUniformSelector(onColorsSelected) }
    ColorCard("Deck ${deckId.name}", modifier) {
        // When the colours cannot be displayed, the preview falls back to a single grey.
        val preview = if (remote.canDisplayColors) remote.colors.toEssentialLedPreviewColors() else listOf(Color.Gray)
        // Repeating the last colour makes sure there are at least two colour stops, so a
        // single-colour list such as [Gray] becomes [Gray, Gray]. For [c1, c2], the stops [c1, c2,
        // c2] sit at 0, 0.5 and 1, so c2 fills the right half of the bar.
        Box(Modifier.fillMaxWidth().height(16.dp).background(Brush.horizontalGradient(preview + preview.last()), RoundedCornerShape(8.dp)))
        // Availability is checked before pairing, so an unavailable remote shows only "not
        // available". An available, paired remote shows no message.
        when {
            !remote.isAvailable -> Text("Remote not available", style = MaterialTheme.typography.bodySmall)
            !remote.isPaired -> Text("Remote not paired", style = MaterialTheme.typography.bodySmall)
        }
        // The 0.4 alpha only dims the presets; the enabled flag passed to each Swatch is what
        // turns their clicks off.
        Column(Modifier.alpha(if (enabled) 1f else 0.4f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // A brush with the same colour at both stops draws a flat fill of that colour.
                EssentialSolidColorPresets.forEach { color ->
                    Swatch(Brush.linearGradient(listOf(color, color)), CircleShape, enabled) { presetSelector(color) }
                }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Gradient swatches are 36 dp wide instead of the default 24, so the gradient is
                // visible. A click sends preset.colors straight through onColorsSelected rather
                // than through presetSelector, while the swatch itself is drawn from
                // previewColors.
                EssentialGradientPresets.forEach { preset ->
                    Swatch(Brush.horizontalGradient(preset.previewColors), RoundedCornerShape(4.dp), enabled, 36) {
                        onColorsSelected(preset.colors)
                    }
                }
            }
        }
        // The ring sits outside the dimmed column, so it dims itself through its own enabled flag.
        // Its handle follows remote.colors.first(), which throws if the colour list is empty. Drag
        // start and end are reported for this deck through SetColorDragActive.
        OutlinedCard(Modifier.fillMaxWidth()) {
            HueColorPicker(
                color = remote.colors.first(),
                enabled = enabled,
                onDragActiveChange = { onAction(EssentialCustomizeAction.SetColorDragActive(deckId, it)) },
                onColorSelected = uniformSelector,
                modifier = Modifier.padding(12.dp).align(Alignment.CenterHorizontally),
            )
        }
        // The action carries the target deck's id together with this remote's colours. The button
        // is enabled only when both remotes can edit their colours.
        TextButton(
            onClick = { onAction(EssentialCustomizeAction.CopyRemoteColors(otherDeckId, remote.colors)) },
            enabled = enabled && state.remote(otherDeckId).canEditColors,
        ) { Text("Copy to deck ${otherDeckId.name}") }
    }
}

@Composable
private fun UsbLedColorCard(state: EssentialCustomizeState, onAction: (EssentialCustomizeAction) -> Unit) {
    // A null receiver counts as not connected, the same as isConnected being false.
    val enabled = state.receiver?.isConnected == true
    // The ring and the swatches share this one lambda, so both send SelectUsbLedColor.
    val select = { color: Color -> onAction(EssentialCustomizeAction.SelectUsbLedColor(color)) }
    ColorCard("Receiver USB LED", Modifier.fillMaxWidth()) {
        if (!enabled) Text("Receiver not connected", style = MaterialTheme.typography.bodySmall)
        Row(Modifier.alpha(if (enabled) 1f else 0.4f), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // The USB LED has no drag state to report, so drag changes are ignored here.
            HueColorPicker(state.usbLedColor, enabled, onDragActiveChange = {}, onColorSelected = select)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                EssentialSolidColorPresets.forEach { color ->
                    Swatch(Brush.linearGradient(listOf(color, color)), CircleShape, enabled) { select(color) }
                }
            }
        }
    }
}

/**
 * The content gets a ColumnScope so children can align themselves inside the card, as the hue ring
 * does with align(CenterHorizontally).
 */
@Composable
private fun ColorCard(title: String, modifier: Modifier, content: @Composable ColumnScope.() -> Unit) {
    Card(modifier) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

/**
 * Swatches are always 24 dp tall: 24 dp wide and round by default, or wider for gradients. With
 * clickable(enabled = false), clicks are ignored while the swatch is still drawn.
 */
@Composable
private fun Swatch(brush: Brush, shape: Shape, enabled: Boolean, width: Int = 24, onClick: () -> Unit) {
    Box(
        Modifier.size(width.dp, 24.dp).background(brush, shape)
            .border(1.dp, MaterialTheme.colorScheme.outline, shape)
            .clickable(enabled = enabled, onClick = onClick),
    )
}
