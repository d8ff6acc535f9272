package com.example.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The colours of Color.kt under the lower-case names some screens read them by.
val cyanAccent = CyanAccent
val cyanGlow = CyanGlow
val cyanAccentAlpha15 = CyanAccent.copy(alpha = 0.15f)
val sapphireAura = SapphireAura
val sapphireDeep = SapphirePrimary
val sapphireBrilliant = SapphirePrimaryLight
val roseBadge = RoseBadge
val emeraldGreen = EmeraldGreen
val emeraldGlow = EmeraldGlow
val amberGold = AmberGold
val amberLight = AmberLight

val obsidianBackground: Color
    @Composable get() = ObsidianBackground
val obsidianSurface: Color
    @Composable get() = ObsidianSurface
val obsidianCard: Color
    @Composable get() = ObsidianCard
val obsidianCardBorder: Color
    @Composable get() = ObsidianCardBorder
val obsidianBorderGlow: Color
    @Composable get() = ObsidianBorderGlow
val sapphireSurface: Color
    @Composable get() = SapphireSurface
val sapphireCardBorder: Color
    @Composable get() = SapphireCardBorder
val glassUltra: Color
    @Composable get() = ObsidianSurface
val glassBorder: Color
    @Composable get() = ObsidianCardBorder
val textPrimary: Color
    @Composable get() = TextPrimary
val textSecondary: Color
    @Composable get() = TextSecondary
val textMuted: Color
    @Composable get() = TextMuted
val TextTertiary: Color
    @Composable get() = TextMuted
val inputBackground: Color
    @Composable get() = InputBackground
