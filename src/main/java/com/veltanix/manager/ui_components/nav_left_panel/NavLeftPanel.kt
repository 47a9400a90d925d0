/*
 * The left navigation panel: the menu a home defines (showcase, work and account entries, help
 * links), the state the panel draws, the user shown at its bottom, and the panel itself with the
 * current entry highlighted, an update badge on Updates and a button to switch device.
 */
package com.veltanix.manager.ui_components.nav_left_panel

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veltanix.manager.features.app_navigation.DomainNavKey
import com.veltanix.manager.features.app_navigation.NavigationSection
import com.veltanix.manager.features.app_navigation.NavigationSectionOwner
import com.veltanix.manager.features.app_theme.ui.AppColors
import com.veltanix.manager.features.user.UserService
import com.veltanix.manager.utils.applyHandCursor
import com.veltanix.manager.utils.openLinkInBrowser
import com.veltanix.phase_manager.resources.Res
import com.veltanix.phase_manager.resources.dashboard_title
import com.veltanix.phase_manager.resources.home_left_panel_menu_title_updates
import org.jetbrains.compose.resources.stringResource
import kotlinx.collections.immutable.PersistentList
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** A menu entry: the [section] it stands for and where choosing it goes. */
data class MenuItemData(
    val section: NavigationSection,
    val destination: DomainNavKey,
    val requiresAdminDevice: Boolean = false,
)

/**
 * The route parameter becomes the entry's destination; admin-only entries are hidden by
 * NavLeftPanelView for non-advanced users.
 */
fun menuItem(section: NavigationSection, baseDestinationRouteKey: DomainNavKey, requiresAdminDevice: Boolean = false) =
    MenuItemData(section, baseDestinationRouteKey, requiresAdminDevice)

/**
 * The account entry always belongs to MY_ACCOUNT and is never restricted to admin devices.
 */
fun accountItem(baseDestinationRouteKey: DomainNavKey) = MenuItemData(NavigationSection.MY_ACCOUNT, baseDestinationRouteKey)

/**
 * The menu a home supplies. Showcase entries go above the divider and work entries below it; the
 * account entry and the two help links sit at the bottom of the panel.
 */
class LeftPanelMenuDefinition(
    val showcaseItems: PersistentList<MenuItemData>,
    val workItems: PersistentList<MenuItemData>,
    val accountItem: MenuItemData,
    val youtubeVideosUrl: String,
    val supportUrl: String,
)

/** [selectedItem] is the section to highlight, if any. */
class LeftPanelState(
    val menuItems: LeftPanelMenuDefinition,
    val userInfo: String?,
    val userProfilePictureUrl: String?,
    val selectedItem: NavigationSection?,
    val isUpdateAvailable: Boolean,
    val hasConnectedProduct: Boolean,
)

/** The section of [definition] that [route] belongs to: by destination, else by the route's own section. */
fun currentMenuItemTypeFor(definition: LeftPanelMenuDefinition, route: DomainNavKey): NavigationSection? =
    (definition.showcaseItems + definition.workItems + definition.accountItem).firstOrNull { it.destination == route }?.section
        ?: (route as? NavigationSectionOwner)?.navigationSection

/**
 * Null fields mean the name or picture is unknown.
 */
data class LeftPanelUserInfo(val displayName: String?, val userProfilePictureUrl: String?)

/** The panel's user: the DJ name, else the name; there are no profile pictures without sign-in. */
fun UserService.leftPanelUserInfoState(): Flow<LeftPanelUserInfo> =
    currentUser.map { LeftPanelUserInfo(it?.djName ?: it?.name, null) }

/**
 * A placeholder with neither a name nor a picture, kept as the same instance across
 * recompositions.
 */
@Composable
fun rememberDefaultLeftPanelUserInfo(): LeftPanelUserInfo = remember { LeftPanelUserInfo(null, null) }

/** Entries that need an advanced user are hidden from others; work entries need a connected product. */
@Composable
fun NavLeftPanelView(
    state: LeftPanelState,
    isUserAdvanced: Boolean,
    onMenuItemClick: (MenuItemData) -> Unit,
    onSwitchDevice: () -> Unit,
) {
    // Entries are drawn by a local composable so each one can read the state, isUserAdvanced and
    // onMenuItemClick directly.
    val menu = state.menuItems
    @Composable
    fun entry(item: MenuItemData, enabled: Boolean = true, label: String = sectionTitle(item.section)) {
        // Admin-only entries are not drawn at all for users who are not advanced; they are not
        // merely disabled.
        if (item.requiresAdminDevice && !isUserAdvanced) return
        // Highlighting compares sections, so every entry that shares the selected section is
        // highlighted.
        val selected = item.section == state.selectedItem
        // Clipping comes before the background so the highlight has rounded corners. The padding
        // comes after clickable, so the padded area is also clickable.
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                .background(if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.2f) else Color.Transparent)
                .clickable(enabled) { onMenuItemClick(item) }.applyHandCursor().padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The disabled grey wins over the selected colour; otherwise the text keeps the
            // inherited colour.
            Text(label, Modifier.weight(1f), color = if (!enabled) AppColors.gray else if (selected) MaterialTheme.colorScheme.primary else Color.Unspecified)
            // The orange dot appears only on the Updates entry, and only while an update is
            // available.
            if (item.section == NavigationSection.UPDATES && state.isUpdateAvailable) {
                Box(Modifier.size(8.dp).background(AppColors.orange, CircleShape))
            }
        }
    }
    // The panel has a fixed width of 220 dp and fills the available height.
    Column(Modifier.width(220.dp).fillMaxHeight().background(MaterialTheme.colorScheme.surfaceContainer).padding(12.dp)) {
        // Showcase entries are always enabled.
        menu.showcaseItems.forEach { entry(it) }
        HorizontalDivider(Modifier.padding(vertical = 8.dp))
        // Work entries stay visible and can still be highlighted without a connected product, but
        // they are greyed out and cannot be clicked.
        menu.workItems.forEach { entry(it, enabled = state.hasConnectedProduct) }
        // The weighted spacer pushes the help links, the account entry and the switch button to
        // the bottom of the panel.
        Spacer(Modifier.weight(1f))
        // Opens the tutorial URL that the menu definition supplies.
        TextButton({ openLinkInBrowser(menu.youtubeVideosUrl) }) { Text("Video tutorials", fontSize = 13.sp) }
        TextButton({ openLinkInBrowser(menu.supportUrl) }) { Text("Support", fontSize = 13.sp) }
        HorizontalDivider(Modifier.padding(vertical = 8.dp))
        // The account entry is labelled with the user's name when it is known, and with "My
        // account" otherwise.
        entry(menu.accountItem, label = state.userInfo ?: sectionTitle(NavigationSection.MY_ACCOUNT))
        // The switch-device button is always enabled, whether or not a product is connected.
        OutlinedButton(onSwitchDevice, Modifier.fillMaxWidth().padding(top = 8.dp).applyHandCursor()) { Text("Switch device") }
    }
}

/**
 * Only the Dashboard and Updates titles come from string resources; the other sections use fixed
 * English text.
 */
@Composable
private fun sectionTitle(section: NavigationSection): String = when (section) {
    NavigationSection.DASHBOARD -> stringResource(Res.string.dashboard_title)
    NavigationSection.UPDATES -> stringResource(Res.string.home_left_panel_menu_title_updates)
    NavigationSection.CUSTOMIZE -> "Customize"
    NavigationSection.SETTINGS -> "Settings"
    NavigationSection.MONITORING -> "Monitoring"
    NavigationSection.MY_ACCOUNT -> "My account"
}
