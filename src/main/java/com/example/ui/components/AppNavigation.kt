/*
 * Draws the app's two navigation surfaces, a bottom bar and a side rail, from a list of
 * NavigationTab values plus the current tab, and reports taps through onTabSelected without
 * keeping any selection itself. Each tab is turned into a TabFace by the face extension, and both
 * surfaces render their entries through the shared AppNavItem. The bottom bar splits the tabs with
 * barLayout into items shown inline and items listed in a "More" dropdown, whose open flag is the
 * only state held here. The rail shows every tab in a single column.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.sapphireAura
import com.example.ui.theme.sapphireCardBorder
import com.example.ui.theme.sapphireSurface
import com.example.ui.theme.textSecondary
import com.example.viewmodel.NavigationTab
import com.example.viewmodel.barLayout

/**
 * How each destination looks — its human label, the rail's wider label,
 * the pair of icons (outlined when idle, filled when selected), and a
 * stable test tag.
 */
private fun NavigationTab.face(): TabFace = when (this) {
    // Because this when is used as an expression it must cover every NavigationTab constant, so
    // adding a tab to the enum will not compile until it gets a branch here.
    NavigationTab.HOME -> TabFace(
        title = "Home",
        railTitle = "Home",
        selectedIcon = Icons.Filled.Home,
        unselectedIcon = Icons.Outlined.Home,
        tag = "home"
    )
    NavigationTab.CALLS -> TabFace(
        title = "Calls",
        railTitle = "Calls",
        selectedIcon = Icons.Filled.Phone,
        unselectedIcon = Icons.Outlined.Phone,
        tag = "calls"
    )
    NavigationTab.LEADS -> TabFace(
        title = "Leads",
        railTitle = "Leads",
        selectedIcon = Icons.Filled.Inbox,
        unselectedIcon = Icons.Outlined.Inbox,
        tag = "leads"
    )
    // This is the one tab whose labels differ: the bar and the More menu show "Receptionist",
    // while the rail shows "Agent". Its tag yields the test tags nav_tab_courtney,
    // rail_tab_courtney and nav_more_courtney.
    NavigationTab.COURTNEY -> TabFace(
        title = "Receptionist",
        railTitle = "Agent",
        selectedIcon = Icons.Filled.Mic,
        unselectedIcon = Icons.Outlined.Mic,
        tag = "courtney"
    )
    NavigationTab.CHATBOT -> TabFace(
        title = "Chatbot",
        railTitle = "Chatbot",
        selectedIcon = Icons.AutoMirrored.Filled.Chat,
        unselectedIcon = Icons.AutoMirrored.Outlined.Chat,
        tag = "chatbot"
    )
    NavigationTab.SETUP -> TabFace(
        title = "Setup",
        railTitle = "Setup",
        selectedIcon = Icons.Filled.Settings,
        unselectedIcon = Icons.Outlined.Settings,
        tag = "setup"
    )
}

/**
 * The tabs placed on the bar by barLayout sit here; the rest hang off the
 * “More” item, which opens a dropdown menu.
 */
@Composable
fun AppBottomNavBar(
    tabs: List<NavigationTab>,
    currentTab: NavigationTab,
    onTabSelected: (NavigationTab) -> Unit,
    modifier: Modifier = Modifier
) {
    // The pair is destructured by position, so the first element is what gets drawn inline and the
    // second is what feeds the More menu.
    val (visible, overflow) = barLayout(tabs)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(sapphireSurface)
    ) {
        // A 1dp line across the top separates the bar from the content above it.
        HorizontalDivider(color = sapphireCardBorder, thickness = 1.dp)
        // SpaceAround spreads the inline items and the More item as equal siblings, so adding a
        // visible tab narrows every slot.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically
        ) {
            visible.forEach { tab ->
                val face = tab.face()
                // The bar uses the long title, not railTitle, so the same tab can read differently
                // here than on the rail.
                AppNavItem(
                    label = face.title,
                    selected = currentTab == tab,
                    selectedIcon = face.selectedIcon,
                    unselectedIcon = face.unselectedIcon,
                    testTag = "nav_tab_${face.tag}",
                    onClick = { onTabSelected(tab) }
                )
            }

            // The More item and its menu are composed only when something overflows; otherwise the
            // bar holds the inline tabs alone.
            if (overflow.isNotEmpty()) {
                // Since this remember sits inside the if, the open flag leaves composition
                // whenever overflow becomes empty and comes back as false when overflow returns.
                var menuOpen by remember { mutableStateOf(false) }
                // The Box gives DropdownMenu an anchor, so the menu opens from the More item's
                // position rather than from the row as a whole.
                Box(contentAlignment = Alignment.TopStart) {
                    // More is drawn as selected whenever the current tab is one of the hidden
                    // ones, which still marks the active tab when that tab is not on the bar.
                    // Tapping More only opens the menu and never changes the tab.
                    AppNavItem(
                        label = "More",
                        selected = overflow.any { it == currentTab },
                        selectedIcon = Icons.Filled.MoreHoriz,
                        unselectedIcon = Icons.Outlined.MoreHoriz,
                        testTag = "nav_tab_more",
                        onClick = { menuOpen = true }
                    )
                    DropdownMenu(
                        expanded = menuOpen,
                        onDismissRequest = { menuOpen = false }
                    ) {
                        // Each entry shows the active tab in bold with the filled icon, the same
                        // cues the inline items use. Its icon has no content description because
                        // the text beside it already names the entry.
                        overflow.forEach { tab ->
                            val face = tab.face()
                            val active = currentTab == tab
                            // The click closes the menu before reporting the tab, so the menu is
                            // already dismissed when the caller recomposes with the new tab.
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        text = face.title,
                                        fontWeight = if (active) FontWeight.Bold else FontWeight.Normal
                                    )
                                },
                                leadingIcon = {
                                    Icon(
                                        imageVector = if (active) face.selectedIcon else face.unselectedIcon,
                                        contentDescription = null
                                    )
                                },
                                onClick = {
                                    menuOpen = false
                                    onTabSelected(tab)
                                },
                                modifier = Modifier.testTag("nav_more_${face.tag}")
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Vertical navigation rail listing every tab.
 */
@Composable
fun AppNavRail(
    tabs: List<NavigationTab>,
    currentTab: NavigationTab,
    onTabSelected: (NavigationTab) -> Unit,
    modifier: Modifier = Modifier
) {
    // With a width of 84dp and each item padded by 14dp on both sides, a rail label gets at most
    // 56dp before it is ellipsized. The border is applied before the padding, so it outlines the
    // full rail, and items are spaced 28dp apart.
    Column(
        modifier = modifier
            .width(84.dp)
            .fillMaxHeight()
            .background(sapphireSurface)
            .border(1.dp, sapphireCardBorder)
            .padding(vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(28.dp)
    ) {
        // Unlike the bottom bar, the rail does not call barLayout, so every tab in the list
        // appears and no More entry is ever shown.
        tabs.forEach { tab ->
            val face = tab.face()
            AppNavItem(
                label = face.railTitle,
                selected = currentTab == tab,
                selectedIcon = face.selectedIcon,
                unselectedIcon = face.unselectedIcon,
                testTag = "rail_tab_${face.tag}",
                onClick = { onTabSelected(tab) }
            )
        }
    }
}

/**
 * Draws one icon-over-label entry that is tinted and bolded when selected. The bar and the rail
 * both use it, each with its own test-tag prefix.
 */
@Composable
private fun AppNavItem(
    label: String,
    selected: Boolean,
    selectedIcon: ImageVector,
    unselectedIcon: ImageVector,
    testTag: String,
    onClick: () -> Unit
) {
    // The modifier order matters. Clip comes first so that both the highlight and the click ripple
    // stay inside the rounded shape, and padding follows clickable so that the padded area also
    // responds to taps.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) sapphireAura.copy(alpha = 0.15f) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp)
            .testTag(testTag),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The label doubles as the icon's content description, so screen readers name the item
        // even though the icon and the text are separate nodes.
        Icon(
            imageVector = if (selected) selectedIcon else unselectedIcon,
            contentDescription = label,
            modifier = Modifier.size(24.dp),
            tint = if (selected) sapphireAura else textSecondary
        )
        Spacer(Modifier.height(3.dp))
        // With softWrap off and a single line allowed, a label that is too wide, such as
        // "Receptionist" in a narrow slot, is cut with an ellipsis instead of growing the item's
        // height.
        Text(
            text = label,
            fontSize = 11.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            color = if (selected) sapphireAura else textSecondary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false
        )
    }
}

/** How one tab looks on the bar, the rail and the More menu. */
data class TabFace(
    val title: String,
    val railTitle: String,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector,
    val tag: String
)
