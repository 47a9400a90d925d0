/*
 * Building blocks of the developer panel: a collapsible titled container, a drop-down picker, a
 * section divider and a label/value row.
 */
package com.veltanix.manager.features.app_dev.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.collections.immutable.ImmutableList

/** A titled card whose [content] is shown while expanded; clicking the title toggles it. */
@Composable
fun DevContainer(title: String, initiallyExpanded: Boolean, content: @Composable ColumnScope.() -> Unit) {
    // Expansion is remembered per call site. initiallyExpanded is read only on first composition,
    // and later changes to it are ignored.
    var expanded by remember { mutableStateOf(initiallyExpanded) }
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            // The arrow shows the state, and the whole title row is the toggle.
            Text(
                (if (expanded) "▾ " else "▸ ") + title,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.fillMaxWidth().clickable { expanded = !expanded },
            )
            // Collapsing removes the content from composition, so any state it remembered is lost
            // and starts fresh on expanding.
            if (expanded) content()
        }
    }
}

/** A button showing the label of [selected]; it opens the list of [items] to pick from. */
@Composable
fun <T> DevDropDownMenu(items: ImmutableList<Pair<String, T>>, selected: T, onSelect: (T) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { open = true }) {
            // The label is the first item whose value equals selected. When none matches, for
            // example selected 3 with items for 1 and 2, the button shows "3".
            Text(items.firstOrNull { it.second == selected }?.first ?: selected.toString())
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            items.forEach { (label, value) ->
                DropdownMenuItem(text = { Text(label) }, onClick = {
                    open = false
                    onSelect(value)
                })
            }
        }
    }
}

@Composable
fun DevSectionDivider() = HorizontalDivider()

@Composable
fun StateRow(label: String, value: String) {
    Row(Modifier.padding(vertical = 2.dp)) {
        // The fixed 180 dp label width lines the values of consecutive rows up in one column.
        Text(label, fontWeight = FontWeight.SemiBold, modifier = Modifier.width(180.dp))
        Text(value)
    }
}
