package app.calroren.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * The snackbar host of the running activity. MainActivity provides the state behind its SnackbarHost;
 * screens read it to show short confirmations (see showSavedSnackbar).
 */
val LocalSnackbar: ProvidableCompositionLocal<SnackbarHostState> = staticCompositionLocalOf { SnackbarHostState() }

private val LightColors = lightColorScheme(
    primary = Brand.Teal,
    onPrimary = Color.White,
    primaryContainer = Brand.TealSoft,
    onPrimaryContainer = Brand.TealDeep,
    secondary = Brand.TealDark,
    error = Brand.Danger,
)

private val DarkColors = darkColorScheme(
    primary = Brand.Teal,
    onPrimary = Color.White,
    primaryContainer = Brand.TealDeep,
    onPrimaryContainer = Brand.TealSoft,
    secondary = Brand.Teal,
    error = Brand.Danger,
)

/** Material theme in the brand colours; [dark] follows the system unless a screen fixes it. */
@Composable
fun AppTheme(dark: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = if (dark) DarkColors else LightColors, content = content)
}

/** Background of the Home screen's hero card: the brand teal, deeper in dark mode. */
@Composable
fun heroColor(): Color = if (isSystemInDarkTheme()) Brand.TealDark else Brand.Teal
