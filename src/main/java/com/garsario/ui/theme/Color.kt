/*
 * Keeps a private tonal palette and maps it into the Material 3 dark and light ColorScheme values
 * and two matching ExtendedColors sets for success and warning. Because the palette is private,
 * other files reach these colors only through the four public sets or through LocalExtendedColors,
 * which AppTheme.colors reads. In the dark sets the main roles take the 80 tones and their
 * on-colors the 20 tones or hex literals. The light sets use the 40 tones with Neutral100 on top.
 * Nothing in this file chooses a set at runtime.
 */
package com.garsario.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

// --- Palette tonale per ruolo semantico.
// Usare SOLO queste costanti o i ruoli colorScheme; mai hex raw altrove.
// ---------------------------------------------------------------------------
// Neutri
private val Neutral0 = Color(0xFF000000)

/**
 * In the light sets this is onPrimary, onSecondary, onTertiary, onError, onSuccess, onWarning and
 * surfaceContainerLowest, so one edit changes all of them.
 */
private val Neutral100 = Color(0xFFFFFFFF)

// Primary tonale
private val Brand10 = Color(0xFF0B0A1F)
private val Brand20 = Color(0xFF1B1747)
private val Brand30 = Color(0xFF2E2678)
/**
 * Light primary and dark inversePrimary. Brand80 fills the mirror roles, so each scheme's
 * inversePrimary equals the other scheme's primary.
 */
private val Brand40 = Color(0xFF4338CA)
private val Brand50 = Color(0xFF5B4FE0)
private val Brand80 = Color(0xFFC0B8FF)
private val Brand90 = Color(0xFFE3DEFF)
private val Brand95 = Color(0xFFF1EEFF)
// Accent (tertiary)
private val Accent40 = Color(0xFFB33DB0)
private val Accent80 = Color(0xFFF3B0EF)
private val Accent90 = Color(0xFFFCE0FA)
// Errore
private val Danger10 = Color(0xFF410009)
private val Danger40 = Color(0xFFC22F45)
private val Danger80 = Color(0xFFFFB3B9)
private val Danger90 = Color(0xFFFFDAD9)
// Status tonal (extended semantici)
private val Success10 = Color(0xFF002111)
/**
 * In the dark extended set this tone is both onSuccess and successContainer. Warning20 likewise
 * serves as both onWarning and warningContainer.
 */
private val Success20 = Color(0xFF00522F)
private val Success40 = Color(0xFF1E8E5A)
private val Success80 = Color(0xFF9FE6BF)
private val Success90 = Color(0xFFC8F5DC)
private val Warning10 = Color(0xFF2A1700)
private val Warning20 = Color(0xFF452B00)
private val Warning40 = Color(0xFFB8730A)
private val Warning80 = Color(0xFFFFC97A)
private val Warning90 = Color(0xFFFFDDB0)
// Variant neutrali (outline, surface-variant)
private val NeutralVariant30 = Color(0xFF474553)
/**
 * Light secondary and light outline both resolve to this tone.
 */
private val NeutralVariant50 = Color(0xFF767582)
/**
 * Used only as the dark outline.
 */
private val NeutralVariant60 = Color(0xFF908F9C)
private val NeutralVariant80 = Color(0xFFC9C5D3)
private val NeutralVariant90 = Color(0xFFE5E1EF)
// Toni delle superfici
private val Neutral4 = Color(0xFF0B0A10)
/**
 * Dark background and surface both use this tone, so the two never differ in the dark scheme.
 */
private val Neutral6 = Color(0xFF121017)
private val Neutral10 = Color(0xFF1C1A22)
private val Neutral12 = Color(0xFF201E27)
private val Neutral17 = Color(0xFF2A2731)
/**
 * In the dark scheme this one tone fills secondaryContainer, surfaceVariant, outlineVariant and
 * surfaceContainerHighest, so changing it shifts all four.
 */
private val Neutral22 = Color(0xFF34313C)
private val Neutral24 = Color(0xFF38353F)
private val Neutral87 = Color(0xFFE3E1E9)
/**
 * Shared by both schemes. In dark it is the on-color for background, surface and
 * secondaryContainer, and also inverseSurface. In light it is secondaryContainer, surfaceVariant
 * and surfaceContainerHigh.
 */
private val Neutral92 = Color(0xFFEEECF3)
private val Neutral94 = Color(0xFFF2F0F7)
private val Neutral96 = Color(0xFFF7F5FB)
/**
 * Light background, surface and surfaceBright all use this tone.
 */
private val Neutral98 = Color(0xFFFBF9FF)
/**
 * Roles not passed here keep darkColorScheme defaults. The surface containers step up through
 * Neutral4, 10, 12, 17 and 22 from Lowest to Highest, and surfaceBright uses Neutral24, one step
 * past Highest.
 */
val GarsaRioDarkColors: androidx.compose.material3.ColorScheme = darkColorScheme(
    primary = Brand80,
    onPrimary = Brand20,
    primaryContainer = Brand30,
    onPrimaryContainer = Brand90,
    inversePrimary = Brand40,
    secondary = NeutralVariant80,
    onSecondary = NeutralVariant30,
    secondaryContainer = Neutral22,
    onSecondaryContainer = Neutral92,
    tertiary = Accent80,
    onTertiary = Color(0xFF5C0A5A),
    tertiaryContainer = Color(0xFF7A2478),
    onTertiaryContainer = Accent90,
    background = Neutral6,
    onBackground = Neutral92,
    surface = Neutral6,
    onSurface = Neutral92,
    surfaceVariant = Neutral22,
    onSurfaceVariant = NeutralVariant80,
    inverseSurface = Neutral92,
    inverseOnSurface = Neutral12,
    error = Danger80,
    onError = Color(0xFF680014),
    errorContainer = Color(0xFF8F0F25),
    onErrorContainer = Danger90,
    outline = NeutralVariant60,
    outlineVariant = Neutral22,
    scrim = Neutral0,
    surfaceContainerHighest = Neutral22,
    surfaceContainerHigh = Neutral17,
    surfaceContainer = Neutral12,
    surfaceContainerLow = Neutral10,
    surfaceContainerLowest = Neutral4,
    surfaceDim = Neutral4,
    surfaceBright = Neutral24
)
/**
 * Containers here run the other way, from Neutral100 for Lowest through 96, 94 and 92 to Neutral87
 * for Highest. surfaceDim reuses Neutral87, and surfaceBright matches background.
 */
val GarsaRioLightColors: androidx.compose.material3.ColorScheme = lightColorScheme(
    primary = Brand40,
    onPrimary = Neutral100,
    primaryContainer = Brand95,
    onPrimaryContainer = Brand10,
    inversePrimary = Brand80,
    secondary = NeutralVariant50,
    onSecondary = Neutral100,
    secondaryContainer = Neutral92,
    onSecondaryContainer = Neutral10,
    tertiary = Accent40,
    onTertiary = Neutral100,
    tertiaryContainer = Accent90,
    onTertiaryContainer = Color(0xFF390939),
    background = Neutral98,
    onBackground = Neutral10,
    surface = Neutral98,
    onSurface = Neutral10,
    surfaceVariant = Neutral92,
    onSurfaceVariant = NeutralVariant30,
    inverseSurface = Neutral17,
    inverseOnSurface = Neutral96,
    error = Danger40,
    onError = Neutral100,
    errorContainer = Danger90,
    onErrorContainer = Danger10,
    outline = NeutralVariant50,
    outlineVariant = NeutralVariant90,
    scrim = Neutral0,
    surfaceContainerHighest = Neutral87,
    surfaceContainerHigh = Neutral92,
    surfaceContainer = Neutral94,
    surfaceContainerLow = Neutral96,
    surfaceContainerLowest = Neutral100,
    surfaceDim = Neutral87,
    surfaceBright = Neutral98
)

// --- Colori extended dark/light (ruoli extra: success, warning) ---
val GarsaRioDarkExtendedColors = ExtendedColors(
    success = Success80,
    onSuccess = Success20,
    successContainer = Success20,
    onSuccessContainer = Success90,
    warning = Warning80,
    onWarning = Warning20,
    warningContainer = Warning20,
    onWarningContainer = Warning90
)
/**
 * Follows the light Material pattern: 40 tones for success and warning with Neutral100 on them, 90
 * tones for containers, and 10 tones for the on-container colors.
 */
val GarsaRioLightExtendedColors = ExtendedColors(
    success = Success40,
    onSuccess = Neutral100,
    successContainer = Success90,
    onSuccessContainer = Success10,
    warning = Warning40,
    onWarning = Neutral100,
    warningContainer = Warning90,
    onWarningContainer = Warning10
)
/**
 * The default is the light set. Dark screens only get GarsaRioDarkExtendedColors if a provider
 * supplies it explicitly, so forgetting the provider shows light success and warning tones on dark
 * surfaces.
 */
val LocalExtendedColors: ProvidableCompositionLocal<ExtendedColors> = staticCompositionLocalOf { GarsaRioLightExtendedColors }
