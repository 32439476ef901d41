/*
 * Waits, then drives the pop value to 1 with PopEasing.
 */
package app.calroren.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

suspend fun popAnimation(pop: Animatable<Float, AnimationVector1D>) {
    // Starts at 420 ms and ends at 960 ms.
    delay(420); pop.animateTo(1f, tween(540, easing = PopEasing))
}
