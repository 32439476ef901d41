/*
 * Plays three ring pulses that start later for higher indexes, then leaves the value at 0.
 */
package app.calroren.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

/** Three "ring" pulses, delayed by index, then a reset to 0. */
suspend fun ringAnimation(index: Int, ring: Animatable<Float, AnimationVector1D>) {
    // Index 0 waits 1060 ms, and index 1 waits 2160 ms.
    delay(1060 + index * 1100L)
    repeat(3) {
        // Each pulse restarts from 0.
        ring.snapTo(0f)
        ring.animateTo(1f, tween(2200, easing = CubicBezierEasing(0.2f, 0.0f, 0.2f, 1.0f)))
    }
    ring.snapTo(0f)
}
