/*
 * Pickers: the language dropdown, a dropdown field listing every item, and a row of steps where
 * one option is chosen by clicking its step.
 */
package com.veltanix.manager.ui_components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veltanix.manager.features.app_theme.ui.AppColors
import kotlinx.collections.immutable.ImmutableList
import java.util.Locale

/**
 * Fixed menu order. Spanish is built from a language tag because Locale has no constant for it.
 */
private val languages = listOf(Locale.ENGLISH, Locale.FRENCH, Locale.GERMAN, Locale.forLanguageTag("es"), Locale.ITALIAN)

/**
 * Each language is named in its own language, with the first letter titlecased by that locale's
 * rules. For example, French gives "Français".
 */
private fun Locale.label() = getDisplayLanguage(this).replaceFirstChar { it.titlecase(this) }

@Composable
fun LanguageDropDown(onLanguageSelected: (Locale) -> Unit, modifier: Modifier = Modifier) {
    var expanded by remember { mutableStateOf(false) }
    // The initial pick matches only the system default's language code, so any French locale picks
    // French. A language not in the list falls back to English. This initial value never triggers
    // onLanguageSelected, and the parent cannot set it.
    var selected by remember { mutableStateOf(languages.firstOrNull { it.language == Locale.getDefault().language } ?: Locale.ENGLISH) }
    Box(modifier) {
        TextButton(onClick = { expanded = true }) {
            Text(selected.label())
            Icon(Icons.Default.ArrowDropDown, contentDescription = null)
        }
        // The menu anchors to the surrounding Box, so it opens under the button.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            languages.forEach { locale ->
                DropdownMenuItem(text = { Text(locale.label()) }, onClick = {
                    expanded = false
                    selected = locale
                    onLanguageSelected(locale)
                })
            }
        }
    }
}

/**
 * Holds no selection itself: the button shows selectedItem, and a pick only calls
 * onNavigateToItem. The caller must pass the new selectedItem back for the button text to change.
 */
@Composable
fun <T> PhaseIconTextDropDown(
    items: ImmutableList<T>,
    selectedItem: T,
    label: @Composable (T) -> String,
    onNavigateToItem: (T) -> Unit,
    modifier: Modifier = Modifier,
    isEnabled: Boolean = true,
) {
    var expanded by remember { mutableStateOf(false) }
    Box(modifier) {
        OutlinedButton(onClick = { expanded = true }, enabled = isEnabled, modifier = Modifier.fillMaxWidth()) {
            Text(label(selectedItem), Modifier.weight(1f))
            Icon(Icons.Default.ArrowDropDown, contentDescription = null)
        }
        // While isEnabled is false the menu stays hidden, even if it was open.
        DropdownMenu(expanded = expanded && isEnabled, onDismissRequest = { expanded = false }) {
            items.forEach { item ->
                DropdownMenuItem(text = { Text(label(item)) }, onClick = {
                    expanded = false
                    onNavigateToItem(item)
                })
            }
        }
    }
}

@Composable
fun <T> SteppedSelector(
    options: List<T>,
    selected: T,
    label: @Composable (T) -> String,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    Box(modifier) {
        // The track runs through the centres of the 12 dp dots.
        Box(Modifier.fillMaxWidth().padding(top = 5.dp).height(2.dp).background(AppColors.grayDarkLight))
        Row(Modifier.fillMaxWidth()) {
            // Options get equal widths through weight. The selection is found with equals, so if
            // selected is not among the options none is highlighted, and equal duplicates are all
            // highlighted.
            options.forEach { option ->
                val isSelected = option == selected
                Column(
                    Modifier.weight(1f).clickable(enabled = enabled) { onSelect(option) },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    val color = if (isSelected) MaterialTheme.colorScheme.primary else AppColors.gray
                    // The 12 dp dot has its centre at 6 dp, inside the track, which runs from 5 to
                    // 7 dp. A disabled selector dims either colour to 40% alpha.
                    Box(Modifier.size(12.dp).background(if (enabled) color else color.copy(alpha = 0.4f), CircleShape))
                    Spacer(Modifier.height(8.dp))
                    // The selected label uses the surface text colour; all others are grey.
                    Text(label(option), fontSize = 12.sp, color = if (isSelected) MaterialTheme.colorScheme.onSurface else AppColors.gray)
                }
            }
        }
    }
}
