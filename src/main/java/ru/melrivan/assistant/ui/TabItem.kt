package ru.melrivan.assistant.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * File-private, so only code in this file can create tabs.
 */
private data class TabItem(
    val title: String,
    val icon: ImageVector,
)
