/*
 * Defines fixed colors for a light and a dark palette plus shared accent colors, bundles each
 * palette into a CustomAppColors object, and exposes the active one through the LocalAppColors
 * composition local. The composable getters below read LocalAppColors.current on each call, so UI
 * code that uses them follows whichever palette a provider higher in the tree supplies, and falls
 * back to the light palette when none is provided. The accent constants and the horizontal brushes
 * at the end are plain top-level values that do not change with the theme.
 */
package com.example.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// ═══════════════════════════════════════════════════════════━
// LIGHT THEME
// ═══════════════════════════════════════════════════════════━
val LightBackground = Color(0xFFF6F9FD)
val LightSurface = Color(0xFFFFFFFF)
val LightSurfaceVariant = Color(0xFFF0F5FC)
val LightCard = Color(0xFFFFFFFF)
val LightCardHover = Color(0xFFF8FAFC)
val LightCardBorder = Color(0xFFE2E8F0)
/**
 * The leading 0x33 byte is the alpha, 51 of 255, so this blue draws at about 20 percent opacity
 * over whatever lies beneath it; DarkBorderGlow uses the same alpha with the cyan accent.
 */
val LightBorderGlow = Color(0x332563EB)
val LightSubtleBorder = Color(0xFFE2E8F0)
val LightTextPrimary = Color(0xFF0F172A)
val LightTextSecondary = Color(0xFF475569)
val LightTextMuted = Color(0xFF5A6B85)
val LightInputBackground = Color(0xFFF8FAFD)
val LightInputBorder = Color(0xFFCBD5E1)

// ═══════════════════════════════════════════════════════════━
// DARK THEME
// ═══════════════════════════════════════════════════════════━
val DarkBackground = Color(0xFF060913)
val DarkSurface = Color(0xFF0C1322)
val DarkSurfaceVariant = Color(0xFF101A2E)
val DarkCard = Color(0xFF111C33)
val DarkCardHover = Color(0xFF182647)
val DarkCardBorder = Color(0xFF1E2D4A)
val DarkBorderGlow = Color(0x3338BDF8)
val DarkSubtleBorder = Color(0xFF19253C)
val DarkTextPrimary = Color(0xFFF8FAFC)
val DarkTextSecondary = Color(0xFF94A3B8)
val DarkTextMuted = Color(0xFF8A99B0)
val DarkInputBackground = Color(0xFF090E1B)
val DarkInputBorder = Color(0xFF1E2D4A)

// ═══════════════════════════════════════════════════════════━
// UNIFIED BRAND ACCENT COLORS
// ═══════════════════════════════════════════════════════════━
val SapphirePrimary = Color(0xFF1D4ED8)
val SapphirePrimaryLight = Color(0xFF2563EB)
/**
 * Same ARGB value as SapphirePrimary, so the two render identically; VioletAura and PurpleBadge
 * likewise share one value.
 */
val SapphireAura = Color(0xFF1D4ED8)
val SapphireTint = Color(0xFFEFF6FF)

// Cyan
val CyanAccent = Color(0xFF38BDF8)
val CyanGlow = Color(0xFF0284C7)
val CyanLight = Color(0xFF7DD3FC)

// Indigo and violet
val IndigoAura = Color(0xFF4F46E5)
val VioletAura = Color(0xFF7C3AED)

// Emerald
val EmeraldGreen = Color(0xFF059669)
val EmeraldGlow = Color(0xFF10B981)
val EmeraldDark = Color(0xFF065F46)
val EmeraldSurface = Color(0xFFECFDF5)

// Amber
val AmberCore = Color(0xFFD97706)
val AmberLight = Color(0xFFF59E0B)
val AmberGold = Color(0xFFB45309)
val AmberSurface = Color(0xFFFFFBEB)

// Rose
val RoseBadge = Color(0xFFE11D48)
val RoseSurface = Color(0xFFFFF1F2)

// Purple
val PurpleBadge = Color(0xFF7C3AED)

/**
 * Light palette, whose primaryAccent is SapphirePrimary while the dark palette uses CyanAccent, so
 * UI that reads primaryAccent changes hue between themes. The radial gradient is given no center,
 * so it is centered in the area it fills, with its three colors spread evenly at 0, 0.5 and 1 of
 * the 500-pixel radius and fully transparent at the edge.
 */
val LightCustomColors = CustomAppColors(
    isDark = false,
    background = LightBackground,
    surface = LightSurface,
    surfaceVariant = LightSurfaceVariant,
    card = LightCard,
    cardHover = LightCardHover,
    cardBorder = LightCardBorder,
    borderGlow = LightBorderGlow,
    subtleBorder = LightSubtleBorder,
    textPrimary = LightTextPrimary,
    textSecondary = LightTextSecondary,
    textMuted = LightTextMuted,
    inputBackground = LightInputBackground,
    inputBorder = LightInputBorder,
    primaryAccent = SapphirePrimary,
    cardSurfaceGradient = Brush.verticalGradient(
        listOf(Color(0xFFFFFFFF), Color(0xFFF8FAFC))
    ),
    heroGlowGradient = Brush.radialGradient(
        listOf(
            Color(0x201D4ED8),
            Color(0x083B82F6),
            Color.Transparent
        ),
        radius = 500f
    )
)

/**
 * Dark palette with the same fields; its hero glow starts at alpha 0x33 rather than the light
 * palette's 0x20, giving a stronger glow against the dark background.
 */
val DarkCustomColors = CustomAppColors(
    isDark = true,
    background = DarkBackground,
    surface = DarkSurface,
    surfaceVariant = DarkSurfaceVariant,
    card = DarkCard,
    cardHover = DarkCardHover,
    cardBorder = DarkCardBorder,
    borderGlow = DarkBorderGlow,
    subtleBorder = DarkSubtleBorder,
    textPrimary = DarkTextPrimary,
    textSecondary = DarkTextSecondary,
    textMuted = DarkTextMuted,
    inputBackground = DarkInputBackground,
    inputBorder = DarkInputBorder,
    primaryAccent = CyanAccent,
    cardSurfaceGradient = Brush.verticalGradient(
        listOf(Color(0xFF13203B), Color(0xFF0D1627))
    ),
    heroGlowGradient = Brush.radialGradient(
        listOf(
            Color(0x3338BDF8),
            Color(0x103B82F6),
            Color.Transparent
        ),
        radius = 500f
    )
)

/**
 * A static composition local: replacing the provided palette recomposes everything below the
 * provider rather than only the readers, which suits a value that changes rarely, such as on a
 * theme switch.
 */
val LocalAppColors = staticCompositionLocalOf { LightCustomColors }

// ═══════════════════════════════════════════════════════════━
// DYNAMIC ACCESSORS (reads from current theme)
// ═══════════════════════════════════════════════════════════━
val ObsidianBackground: Color
    @Composable get() = LocalAppColors.current.background

val ObsidianSurface: Color
    @Composable get() = LocalAppColors.current.surface

val ObsidianSurfaceVariant: Color
    @Composable get() = LocalAppColors.current.surfaceVariant

val ObsidianCard: Color
    @Composable get() = LocalAppColors.current.card

val ObsidianCardHover: Color
    @Composable get() = LocalAppColors.current.cardHover

val ObsidianCardBorder: Color
    @Composable get() = LocalAppColors.current.cardBorder

val ObsidianBorderGlow: Color
    @Composable get() = LocalAppColors.current.borderGlow

val ObsidianSubtleBorder: Color
    @Composable get() = LocalAppColors.current.subtleBorder

/**
 * The Sapphire getters read the same fields as the Obsidian getters above, so for example
 * SapphireCard and ObsidianCard always return the same color.
 */
val SapphireBackground: Color
    @Composable get() = LocalAppColors.current.background

val SapphireSurface: Color
    @Composable get() = LocalAppColors.current.surface

val SapphireSurfaceVariant: Color
    @Composable get() = LocalAppColors.current.surfaceVariant

val SapphireCard: Color
    @Composable get() = LocalAppColors.current.card

val SapphireCardHover: Color
    @Composable get() = LocalAppColors.current.cardHover

val SapphireCardBorder: Color
    @Composable get() = LocalAppColors.current.cardBorder

val SapphireBorderGlow: Color
    @Composable get() = LocalAppColors.current.borderGlow

val TextPrimary: Color
    @Composable get() = LocalAppColors.current.textPrimary

val TextSecondary: Color
    @Composable get() = LocalAppColors.current.textSecondary

val TextMuted: Color
    @Composable get() = LocalAppColors.current.textMuted

val InputBackground: Color
    @Composable get() = LocalAppColors.current.inputBackground

val InputBorder: Color
    @Composable get() = LocalAppColors.current.inputBorder

/**
 * Brushes are taken from the palette too, so these gradients switch with the theme, unlike the
 * fixed brushes below.
 */
val CardSurfaceGradient: Brush
    @Composable get() = LocalAppColors.current.cardSurfaceGradient

val HeroGlowGradient: Brush
    @Composable get() = LocalAppColors.current.heroGlowGradient

// ═══════════════════════════════════════════════════════════━
// BRUSHES
// ═══════════════════════════════════════════════════════════━
val CyanSapphireGradient = Brush.horizontalGradient(
    colors = listOf(SapphirePrimary, SapphirePrimaryLight)
)

/**
 * These brushes are created once when the file's values are first initialized and do not depend on
 * LocalAppColors, so they look the same in light and dark themes; each spreads its two colors
 * across the full width of the area drawn.
 */
val SapphireGradient = Brush.horizontalGradient(
    colors = listOf(Color(0xFF1E40AF), SapphirePrimaryLight)
)

val EmeraldGradient = Brush.horizontalGradient(
    colors = listOf(EmeraldGreen, EmeraldGlow)
)

val AmberGradient = Brush.horizontalGradient(
    colors = listOf(AmberCore, AmberLight)
)

/**
 * A fixed color rather than a palette field, so a focused input border stays SapphirePrimary even
 * in the dark theme, where the palette accent is CyanAccent.
 */
val InputBorderFocused = SapphirePrimary
