/*
 * Picks the Material 3 colour scheme for the app's content from two flags and wraps that content
 * in MaterialTheme. When dynamic colour is asked for on API 31 or later, the scheme comes from the
 * device. Otherwise it uses one of two fixed schemes built on the sign-in palette.
 */
package br.com.brarimex.vehicle.ui.theme

import android.os.Build
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/**
 * Maps the sign-in palette onto primary, background and surface and their text colours; every
 * other role keeps darkColorScheme's defaults.
 */
private val DarkColors = darkColorScheme(
    primary = loginAccent,
    onPrimary = loginText,
    background = loginBackground,
    onBackground = loginText,
    surface = loginSurface,
    onSurface = loginText,
)

/**
 * Only primary and onPrimary are overridden, so background and surface stay the library's light
 * defaults.
 */
private val LightColors = lightColorScheme(
    primary = loginAccent,
    onPrimary = loginText,
)

/**
 * Dynamic colours exist from Android 12 on; elsewhere the app's own schemes are used.
 */
@Composable
fun VehicleTheme(
    darkTheme: Boolean,
    dynamicColor: Boolean,
    content: @Composable () -> Unit,
) {
    val colorScheme = when {
        // Both conditions must hold: dynamicColor true on API 30 falls through to the darkTheme
        // branch.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColors
        else -> LightColors
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}
