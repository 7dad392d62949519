/*
 * Draws the app's top tab bar as a scrollable Material 3 row of six titled icon tabs. Selection
 * lives with the caller: it passes the current index in and gets taps back through onSelect, so
 * the bar keeps no state of its own.
 */
package ru.melrivan.assistant.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.People
import androidx.compose.material3.Icon
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

private data class TabItem(
    val title: String,
    val icon: ImageVector,
)

/**
 * List order sets the index that each tab reports to onSelect, so reordering entries changes what
 * the caller receives.
 */
private val tabs = listOf(
    TabItem("Голос", Icons.Filled.Mic),
    TabItem("Будильники", Icons.Filled.Alarm),
    TabItem("Проекты", Icons.Filled.Home),
    TabItem("Клиенты", Icons.Filled.People),
    TabItem("Заметки", Icons.Filled.EditNote),
    TabItem("Ещё", Icons.Filled.MoreHoriz),
)

@Composable
internal fun AxeTabBar(selected: Int, onSelect: (Int) -> Unit) {
    /**
     * Zero edgePadding puts the first tab flush against the row's start edge.
     */
    ScrollableTabRow(selectedTabIndex = selected, edgePadding = 0.dp) {
        tabs.forEachIndexed { index, tab ->
            Tab(
                selected = index == selected,
                onClick = { onSelect(index) },
                text = { Text(tab.title) },
                icon = { Icon(tab.icon, null) },
            )
        }
    }
}
