package ru.melrivan.assistant.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val AxeColors = lightColorScheme(
    primary = Color(0xFF1E5AA8),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD6E3F7),
    onPrimaryContainer = Color(0xFF0B2447),
    secondary = Color(0xFFC8641E),
    onSecondary = Color.White,
    background = Color(0xFFF7F8FA),
    onBackground = Color(0xFF1A1C1E),
    surface = Color.White,
    onSurface = Color(0xFF1A1C1E),
    surfaceVariant = Color(0xFFE7EAF0),
    onSurfaceVariant = Color(0xFF44474E),
    error = Color(0xFFB3261E),
    onError = Color.White,
)

/** Material3 in the app's plain colours. */
@Composable
fun AxeTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = AxeColors, content = content)
}
