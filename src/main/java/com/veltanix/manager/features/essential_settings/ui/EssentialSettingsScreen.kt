/*
 * Draws a four-tab settings screen from an EssentialSettingsState and reports tab changes through
 * the caller's dispatch function. The tab row reads state.selectedTabIndex, and each selection
 * dispatches SetTabIndex and then TabSelection with that tab's identifier.
 * PhaseTabContentTransition animates to the content for the new index. The pairing tab fills its
 * area directly. The other three tabs share one scrollable column and one scroll state, and a
 * vertical scrollbar is overlaid when their content overflows.
 */
package com.veltanix.manager.features.essential_settings.ui

import androidx.compose.foundation.LocalScrollbarStyle
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.veltanix.manager.features.essential_settings.redux.EssentialSettingsAction
import com.veltanix.manager.features.essential_settings.redux.EssentialSettingsState
import com.veltanix.manager.features.essential_settings.ui.tabs.CalibrationTabContent
import com.veltanix.manager.features.essential_settings.ui.tabs.EssentialPairingRemoteTabContent
import com.veltanix.manager.features.essential_settings.ui.tabs.EssentialSystemStatusTabContent
import com.veltanix.manager.features.essential_settings.ui.tabs.SetupTabContent
import com.veltanix.manager.product.phaseessential.resources.PhaseEssentialRes
import com.veltanix.manager.product.phaseessential.resources.essential_settings_tab_calibration
import com.veltanix.manager.product.phaseessential.resources.essential_settings_tab_pairing
import com.veltanix.manager.product.phaseessential.resources.essential_settings_tab_setup
import com.veltanix.manager.product.phaseessential.resources.essential_settings_tab_system_status
import com.veltanix.manager.ui_components.tabs.PhaseTabContentTransition
import com.veltanix.manager.ui_components.tabs.PhaseTabRow
import com.veltanix.manager.ui_components.tabs.TabInfo
import com.veltanix.manager.utils.applyHandCursor
import kotlinx.collections.immutable.persistentListOf
import org.jetbrains.compose.resources.stringResource

/**
 * Nothing is stored here: the selected tab comes only from state, so a click changes the view only
 * after the dispatched SetTabIndex updates the state passed back in.
 */
@Composable
fun EssentialSettingsScreen(
    state: EssentialSettingsState,
    dispatch: (EssentialSettingsAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // One ScrollState serves tabs 0, 2 and 3, so all three use a single scroll position, and the
    // scrollbar below reads the same instance.
    val scrollState = rememberScrollState()

    // The list order fixes the index mapping: 0 CALIBRATION, 1 PAIRING, 2 SETUP, 3 STATUS. The
    // identifier is the fixed first argument, kept apart from the localized label. The list is
    // rebuilt on every recomposition.
    val tabInfoTitles = persistentListOf(
        TabInfo("CALIBRATION", stringResource(PhaseEssentialRes.string.essential_settings_tab_calibration)),
        TabInfo("PAIRING", stringResource(PhaseEssentialRes.string.essential_settings_tab_pairing)),
        TabInfo("SETUP", stringResource(PhaseEssentialRes.string.essential_settings_tab_setup)),
        TabInfo("STATUS", stringResource(PhaseEssentialRes.string.essential_settings_tab_system_status)),
    )

    // Keyed on Unit, this runs once when the screen enters composition and reports the tab already
    // selected, since no click has happened yet.
    LaunchedEffect(Unit) {
        // Requires selectedTabIndex in 0..3; any other value indexes past the four-entry list.
        val selectedTabIdentifier = tabInfoTitles[state.selectedTabIndex].identifier
        dispatch(EssentialSettingsAction.TabSelection(selectedTabIdentifier))
    }

    Box(
        modifier = Modifier.fillMaxSize().then(modifier),
        contentAlignment = Alignment.TopStart
    ) {
        // Stacks the tab row above a content Box weighted to take all remaining height, so the row
        // keeps its natural size.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Tab row
            PhaseTabRow(
                selectedTabIndex = state.selectedTabIndex,
                tabs = tabInfoTitles,
                modifier = Modifier.padding(start = 32.dp, top = 28.dp, end = 32.dp),
                onTabSelected = { index ->
                    dispatch(EssentialSettingsAction.SetTabIndex(index))
                    val selectedTabIdentifier = tabInfoTitles[index].identifier
                    dispatch(EssentialSettingsAction.TabSelection(selectedTabIdentifier))
                }
            )

            // Content area with smooth tab transitions
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.TopStart
            ) {
                // The lambda gets the index being shown. During an animated switch this can differ
                // from state.selectedTabIndex, so the branches test tabIndex, not the state value.
                PhaseTabContentTransition(
                    targetState = state.selectedTabIndex,
                    modifier = Modifier.fillMaxSize()
                ) { tabIndex ->
                    if (tabIndex == 1) {
                        // Non-scrollable content for PAIRING tab
                        EssentialPairingRemoteTabContent(
                            state = state,
                            dispatch = dispatch,
                            modifier = Modifier.fillMaxSize()
                        )
                    } else {
                        // Scrollable content area for tabs other than PAIRING
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(horizontal = 32.dp, vertical = 30.dp)
                                .padding(end = 16.dp) // Extra padding for scrollbar
                                .verticalScroll(scrollState),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // The when has no else branch, so an index outside 0, 2 and 3 leaves
                            // only the bottom spacer in the column.
                            when (tabIndex) {
                                0 -> CalibrationTabContent(state = state, dispatch = dispatch)
                                2 -> SetupTabContent(state = state, dispatch = dispatch)
                                3 -> EssentialSystemStatusTabContent(state = state, dispatch = dispatch)
                            }
                            // Placed after the tab content so the last item can scroll 32dp clear
                            // of the bottom edge.
                            Spacer(modifier = Modifier.height(32.dp)) // Bottom padding
                        }
                    }
                }
                // Both checks are needed: index 1 has no scrollable column, and maxValue is 0 when
                // the content fits, which hides the bar. For example, on SETUP with content
                // shorter than the viewport, no bar is drawn.
                if (state.selectedTabIndex != 1 && scrollState.maxValue > 0) {
                    // Drawn after the content in the same Box, so it sits on top at the right
                    // edge. The column's extra 16dp end padding keeps the 6dp-thick bar from
                    // covering content.
                    VerticalScrollbar(
                        adapter = rememberScrollbarAdapter(scrollState),
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .fillMaxHeight()
                            .padding(horizontal = 2.dp, vertical = 8.dp)
                            .applyHandCursor(),
                        style = LocalScrollbarStyle.current.copy(
                            thickness = 6.dp,
                            unhoverColor = Color(0xFF878787).copy(alpha = 0.6f),
                            hoverColor = Color(0xFF878787).copy(alpha = 0.8f)
                        )
                    )
                }
            }
        }
    }
}
