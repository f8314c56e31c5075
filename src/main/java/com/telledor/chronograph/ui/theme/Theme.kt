/*
 * Wraps Compose content in a MaterialTheme that always uses the dark scheme built from the Chrono
 * palette, together with the shared Typography. Outside the layout preview, a SideEffect gives the
 * host Activity window's status and navigation bars the background color and asks for light bar
 * icons.
 */
package com.telledor.chronograph.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Only primary, secondary, background, surface and their on-colors are set; every other role keeps
 * the darkColorScheme defaults.
 */
private val DarkColorScheme = darkColorScheme(
    primary = ChronoCyan,
    onPrimary = Color.White,
    secondary = ChronoArrowCyan,
    background = ChronoBackground,
    onBackground = Color.White,
    surface = ChronoBackground,
    onSurface = Color.White
)

// The light scheme reuses the dark palette
private val LightColorScheme = DarkColorScheme

@Composable
fun ChronographTheme(
    darkTheme: Boolean = true,
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    val view = LocalView.current
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the bar styling is reapplied on
        // recomposition; a context that is not an Activity leaves window null, and the block does
        // nothing.
        SideEffect {
            val window = (view.context as? Activity)?.window
            window?.let {
                it.statusBarColor = ChronoBackground.toArgb()
                it.navigationBarColor = ChronoBackground.toArgb()
                WindowCompat.getInsetsController(it, view).apply {
                    isAppearanceLightStatusBars = false
                    isAppearanceLightNavigationBars = false
                }
            }
        }
    }

    MaterialTheme(
        colorScheme = DarkColorScheme,
        typography = Typography,
        content = content
    )
}
