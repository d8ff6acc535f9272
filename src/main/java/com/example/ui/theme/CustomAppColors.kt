/*
 * Groups a theme's colors and two gradient brushes into one immutable value, with isDark flagging
 * which kind of palette it holds.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * As a data class, it compares by value, and copy can derive a variant palette that changes only
 * some fields.
 */
data class CustomAppColors(
    val isDark: Boolean,
    val background: Color,
    val surface: Color,
    val surfaceVariant: Color,
    val card: Color,
    val cardHover: Color,
    val cardBorder: Color,
    val borderGlow: Color,
    val subtleBorder: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textMuted: Color,
    val inputBackground: Color,
    val inputBorder: Color,
    val primaryAccent: Color,
    val cardSurfaceGradient: Brush,
    val heroGlowGradient: Brush
)
