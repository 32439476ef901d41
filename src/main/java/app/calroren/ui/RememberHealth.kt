package app.calroren.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LifecycleResumeEffect

import app.calroren.service.Health

/**
 * The phone's [Health], checked again each time the screen resumes, so a fix made in the system
 * settings shows as soon as the owner comes back.
 */
@Composable
fun rememberHealth(): Health {
    val context = LocalContext.current
    var health by remember { mutableStateOf(Health.check(context)) }
    LifecycleResumeEffect(Unit) {
        health = Health.check(context)
        onPauseOrDispose { }
    }
    return health
}
