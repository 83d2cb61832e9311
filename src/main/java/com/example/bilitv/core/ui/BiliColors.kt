/*
 * Holds the app's colour palettes and serves the active one to Compose code.
 * resolveBiliColorScheme maps a ThemeMode, plus the system dark flag, to one of three private
 * palettes. LocalBiliColorScheme carries that palette down the composition tree. Every BiliColors
 * getter reads LocalBiliColorScheme.current, so it can only be called during composition and
 * returns whatever an enclosing provider supplied, or the dark palette when no provider exists.
 */
package com.example.bilitv.core.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color

import com.example.bilitv.core.model.ThemeMode

/**
 * Centralised colour tokens that surface the active [BiliColorScheme] to composables.
 */
object BiliColors {
    /**
     * Each getter reads the local at every access rather than caching a colour, so callers pick up
     * a new palette when the provided scheme changes.
     */
    val BrandRed: Color               @Composable get() = LocalBiliColorScheme.current.brandRed
    val BrandDim: Color               @Composable get() = LocalBiliColorScheme.current.brandDim
    val AccentPink: Color             @Composable get() = LocalBiliColorScheme.current.accent
    val Background: Color             @Composable get() = LocalBiliColorScheme.current.background
    val Surface: Color                @Composable get() = LocalBiliColorScheme.current.surface
    val SurfaceDeep: Color            @Composable get() = LocalBiliColorScheme.current.surfaceDeep
    val Card: Color                   @Composable get() = LocalBiliColorScheme.current.card
    val CardRaised: Color             @Composable get() = LocalBiliColorScheme.current.cardRaised
    val CardFocused: Color            @Composable get() = LocalBiliColorScheme.current.cardFocused
    val TextPrimary: Color            @Composable get() = LocalBiliColorScheme.current.textPrimary
    val TextSecondary: Color          @Composable get() = LocalBiliColorScheme.current.textSecondary
    val TextTertiary: Color           @Composable get() = LocalBiliColorScheme.current.textTertiary
    val TextBody: Color               @Composable get() = LocalBiliColorScheme.current.textBody
    val Success: Color                @Composable get() = LocalBiliColorScheme.current.success
    val Error: Color                  @Composable get() = LocalBiliColorScheme.current.error
    val LiveBadge: Color              @Composable get() = LocalBiliColorScheme.current.liveBadge
    val SidebarText: Color            @Composable get() = LocalBiliColorScheme.current.sidebarText

    // Lower-case names of the same tokens, as most screens read them. Their getters get their own
    // JVM names, as getBrandRed and the like belong to the names above.
    @get:JvmName("brandRed")
    val brandRed: Color @Composable get() = LocalBiliColorScheme.current.brandRed
    /**
     * Without these explicit JVM names, each lower-case getter would compile to the same getter
     * name as its upper-case twin and clash, for example getBrandDim.
     */
    @get:JvmName("brandDim")
    val brandDim: Color @Composable get() = LocalBiliColorScheme.current.brandDim
    /**
     * No JVM name is needed here because no upper-case Accent exists. textBody, error and
     * liveBadge have no lower-case form and are reached only through the upper-case names.
     */
    val accent: Color @Composable get() = LocalBiliColorScheme.current.accent
    @get:JvmName("accentPink")
    val accentPink: Color @Composable get() = LocalBiliColorScheme.current.accent
    @get:JvmName("background")
    val background: Color @Composable get() = LocalBiliColorScheme.current.background
    @get:JvmName("surface")
    val surface: Color @Composable get() = LocalBiliColorScheme.current.surface
    @get:JvmName("surfaceDeep")
    val surfaceDeep: Color @Composable get() = LocalBiliColorScheme.current.surfaceDeep
    @get:JvmName("card")
    val card: Color @Composable get() = LocalBiliColorScheme.current.card
    @get:JvmName("cardRaised")
    val cardRaised: Color @Composable get() = LocalBiliColorScheme.current.cardRaised
    @get:JvmName("cardFocused")
    val cardFocused: Color @Composable get() = LocalBiliColorScheme.current.cardFocused
    /**
     * This is an alias of cardFocused under another name; it resolves to the same colour in every
     * palette.
     */
    val focusSurface: Color @Composable get() = LocalBiliColorScheme.current.cardFocused
    @get:JvmName("textPrimary")
    val textPrimary: Color @Composable get() = LocalBiliColorScheme.current.textPrimary
    @get:JvmName("textSecondary")
    val textSecondary: Color @Composable get() = LocalBiliColorScheme.current.textSecondary
    @get:JvmName("textTertiary")
    val textTertiary: Color @Composable get() = LocalBiliColorScheme.current.textTertiary
    /**
     * This is an alias of textTertiary.
     */
    val textMuted: Color @Composable get() = LocalBiliColorScheme.current.textTertiary
    @get:JvmName("success")
    val success: Color @Composable get() = LocalBiliColorScheme.current.success
    @get:JvmName("sidebarText")
    val sidebarText: Color @Composable get() = LocalBiliColorScheme.current.sidebarText
}

/**
 * This is the base palette and the local's default. brandDim is brandRed with alpha 0x26, roughly
 * 15% opacity, and error shares brandRed's value.
 */
private val DarkColors = BiliColorScheme(
    brandRed = Color(0xFFFF6B6B),
    brandDim = Color(0x26FF6B6B),
    accent = Color(0xFFFFB6C1),
    background = Color(0xFF0D0D14),
    surface = Color(0xFF16161F),
    surfaceDeep = Color(0xFF1A1A1E),
    card = Color(0xFF1E1E22),
    cardRaised = Color(0xFF2A2A2E),
    cardFocused = Color(0xFF3A3A40),
    textPrimary = Color(0xFFF0F0F5),
    textSecondary = Color(0xFFB0B0B0),
    textTertiary = Color(0xFF808080),
    textBody = Color(0xFFD0D0D0),
    success = Color(0xFF4CAF50),
    error = Color(0xFFFF6B6B),
    liveBadge = Color(0xFFE64D4F),
    sidebarText = Color(0xFF8888A0),
    isLight = false,
)

/**
 * This copy overrides every argument that DarkColors sets, so it keeps nothing of the dark values;
 * copy is used only for its constructor shape.
 */
private val LightColors = DarkColors.copy(
    brandRed = Color(0xFFE65368),
    brandDim = Color(0x26E65368),
    accent = Color(0xFFDF477C),
    background = Color(0xFFF5F6F8),
    surface = Color(0xFFFFFFFF),
    surfaceDeep = Color(0xFFF0F1F4),
    card = Color(0xFFFFFFFF),
    cardRaised = Color(0xFFE9EBEF),
    cardFocused = Color(0xFFD8E8EF),
    textPrimary = Color(0xFF1F2329),
    textSecondary = Color(0xFF5F6670),
    textTertiary = Color(0xFF7D858F),
    textBody = Color(0xFF33383E),
    success = Color(0xFF248A54),
    error = Color(0xFFC93445),
    liveBadge = Color(0xFFD83B45),
    sidebarText = Color(0xFF626B75),
    isLight = true,
)

/**
 * This palette keeps all dark values, including isLight = false, and changes only two. Under it,
 * accent, AccentPink and accentPink all return the blue.
 */
private val ClassicColors = DarkColors.copy(
    /* Blue accent */
    accent = Color(0xFF00A1D6),
    /* Deep blue focus highlight */
    cardFocused = Color(0xFF194157),
)

/**
 * compositionLocalOf, unlike staticCompositionLocalOf, recomposes only the readers of the value
 * when a provider changes it.
 */
val LocalBiliColorScheme = compositionLocalOf { DarkColors }

/** Resolve [ThemeMode] to a concrete [BiliColorScheme]. */
fun resolveBiliColorScheme(mode: ThemeMode, systemDark: Boolean): BiliColorScheme = when (mode) {
    ThemeMode.DARK -> DarkColors
    ThemeMode.LIGHT -> LightColors
    // The explicit modes ignore systemDark; for example, CLASSIC with systemDark = false still
    // returns the dark-based classic palette.
    ThemeMode.CLASSIC -> ClassicColors
    // SYSTEM only ever yields DarkColors or LightColors, never ClassicColors. For example,
    // systemDark = false gives LightColors, with isLight = true.
    ThemeMode.SYSTEM -> if (systemDark) DarkColors else LightColors
}
