package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

// Provides the app palette (LocalAppColors) and a matching Material scheme.
@Composable
fun AppTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    val colors = if (darkTheme) DarkCustomColors else LightCustomColors
    val scheme = if (darkTheme) {
        darkColorScheme(primary = colors.primaryAccent, background = colors.background, surface = colors.surface)
    } else {
        lightColorScheme(primary = colors.primaryAccent, background = colors.background, surface = colors.surface)
    }
    CompositionLocalProvider(LocalAppColors provides colors) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
