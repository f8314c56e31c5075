/*
 * Holds the app's color palette as top-level Compose Color constants in 0xAARRGGBB form, so the
 * leading byte of each literal is alpha.
 */
package com.telledor.chronograph.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Besides being the scheme's background and surface, ChronographTheme paints the status and
 * navigation bars with this color.
 */
val ChronoBackground = Color(0xFF272B3E)
val ChronoCardDark = Color(0xFF1B1D27)
val ChronoCardHeaderTop = Color(0xFF383B48)
val ChronoCardHeaderBottom = Color(0xFF20222C)
val ChronoMeasurementGradientTop = Color(0xFF38445D)
val ChronoMeasurementGradientBottom = Color(0xFF1C2338)
val ChronoBadgeBg = Color(0xFF38445C)
val ChronoCyan = Color(0xFF4A85A5)
val ChronoArrowCyan = Color(0xFF51ABE1)
val ChronoEnergyBg = Color(0xFF171A27)

// Text
val ChronoTextSecondary = Color(0xFFABACB0)

// Dividers
val ChronoDivider = Color(0xFFA5A5A5)

// Overlay
val ChronoOverlay = Color(0x8C000000)

val Purple80 = Color(0xFFD0BCFF)
val PurpleGrey80 = Color(0xFFCCC2DC)
val Pink80 = Color(0xFFEFB8C8)

val Purple40 = Color(0xFF6650a4)
val PurpleGrey40 = Color(0xFF625b71)
val Pink40 = Color(0xFF7D5260)
