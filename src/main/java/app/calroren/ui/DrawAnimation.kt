/*
 * Waits, then animates the draw value to 1 through a single tween.
 */
package app.calroren.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

/** Smoothly finishes drawing after a delay. */
suspend fun drawAnimation(draw: Animatable<Float, AnimationVector1D>) {
    // Finishes 1100 ms after the call: a 720 ms wait plus a 380 ms tween.
    delay(720); draw.animateTo(1f, tween(380, easing = DrawEasing))
}
