/*
 * A tab row and the cross-fade between tab contents.
 */
package com.veltanix.manager.ui_components.tabs

import androidx.compose.animation.Crossfade
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.veltanix.manager.utils.applyHandCursor
import kotlinx.collections.immutable.ImmutableList

/** A tab: [identifier] is fixed (analytics, lookups), [title] is shown. */
data class TabInfo(val identifier: String, val title: String)

/**
 * Selection is by position, so selectedTabIndex must match an index in tabs, and callers map the
 * index back to a TabInfo themselves.
 */
@Composable
fun PhaseTabRow(
    selectedTabIndex: Int,
    tabs: ImmutableList<TabInfo>,
    onTabSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    PrimaryTabRow(selectedTabIndex, modifier) {
        // Each click lambda captures its own index, so onTabSelected receives the tab's position
        // in tabs.
        tabs.forEachIndexed { index, tab ->
            Tab(index == selectedTabIndex, { onTabSelected(index) }, Modifier.applyHandCursor(), text = { Text(tab.title) })
        }
    }
}

@Composable
fun PhaseTabContentTransition(targetState: Int, modifier: Modifier = Modifier, content: @Composable (Int) -> Unit) {
    // Crossfade is keyed on the index; during a fade, content is called with both the outgoing and
    // the incoming index, so it must be able to draw any index it receives.
    Crossfade(targetState, modifier, label = "tabContent") { content(it) }
}
